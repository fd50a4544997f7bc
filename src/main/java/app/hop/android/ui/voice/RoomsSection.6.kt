package app.hop.android.ui.voice

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

// Pill-shaped join button; its border and text colours follow whether it is enabled.
@Composable
private fun JoinPill(enabled: Boolean, onClick: () -> Unit) {
    val c = Hop.c
    // The outer box is the touch target, at least 48dp tall and clickable over its whole area,
    // while the visible pill inside stays smaller. Clipping before clickable keeps the press
    // ripple inside the rounded shape.
    Box(
        modifier =
        Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(50))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // This inner box draws the visible outline: strong when enabled, hairline when disabled.
        Box(
            modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .border(c.outline, if (enabled) c.lineStrong else c.lineHair, RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = tr("Dołącz"),
                color = if (enabled) c.inkPrimary else c.inkTertiary,
                style = Hop.t.label,
            )
        }
    }
}
