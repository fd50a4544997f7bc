/*
 * Two private Compose building blocks styled from the Hop theme tokens: a stacked label-over-value
 * row, and a single line pairing a glyph with a label.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.theme.Hop

/**
 * With both flags left false, the value uses body style in primary ink. Setting mono switches to
 * the dataMono style, and setting dimmed drops the value to the label's tertiary ink.
 */
@Composable
private fun DetailRow(label: String, value: String, mono: Boolean = false, dimmed: Boolean = false) {
    // Label and value are read out as a single accessibility element.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).semantics(mergeDescendants = true) {}) {
        Text(label, style = Hop.t.labelS, color = Hop.c.inkTertiary)
        Text(
            value,
            style = if (mono) Hop.t.dataMono else Hop.t.body,
            color = if (dimmed) Hop.c.inkTertiary else Hop.c.inkPrimary,
        )
    }
}

/**
 * One color tints both the glyph and the label, so the two always match.
 */
@Composable
private fun CheckLine(label: String, color: Color, glyph: G) {
    // Vertical centering keeps the 16dp glyph level with the label's text line.
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Glyph(glyph, color, size = 16.dp)
        Spacer(Modifier.width(6.dp))
        Text(label, style = Hop.t.label, color = color)
    }
}
