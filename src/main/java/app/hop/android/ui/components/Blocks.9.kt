package app.hop.android.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

// Renders a full-width note in the small body style, inset horizontally and from the top.
@Composable
fun BlockNote(text: String, color: Color = Hop.c.inkSecondary, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so it wraps outside the full-width fill and inset. There
    // is no bottom padding, so spacing below is left to the caller.
    Text(text, style = Hop.t.bodyS, color = color,
        modifier = modifier.fillMaxWidth().padding(start = Space.s24, top = Space.s8, end = Space.s24))
}
