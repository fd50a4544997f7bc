package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius

// Tinted, clickable chip that opens the direction and distance view.
@Composable
private fun CompassChip(color: Color, onClick: () -> Unit) {
    val c = Hop.c
    // Order matters: clip precedes background and clickable so the tint and ripple follow the
    // rounded corners, and padding comes last so the padded area is part of the touch target.
    Row(
        Modifier
            .clip(RoundedCornerShape(Radius.s))
            .background(color.copy(alpha = 0.14f))
            .clickable(
                onClickLabel = tr("Pokaż kierunek i odległość"),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(G.COMPASS, color, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        // Uses the same tr text as onClickLabel, so the spoken action matches the visible label.
        Text(tr("Pokaż kierunek i odległość"), color = c.inkPrimary, style = Hop.t.label)
    }
}
