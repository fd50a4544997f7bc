package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.RingNode
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.IconTap
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

// Card for a selected relay node: lock badge, name, connection state and a close button.
@Composable
private fun RelayCard(state: HopUiState, node: RingNode, onClose: () -> Unit) = with(Hop.c) {
    CardShell {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(gridGreen), Alignment.Center) {
                Glyph(G.LOCK, Color.White, size = 20.dp)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text column take all leftover width, so the close button stays at
            // the row's end.
            Column(Modifier.weight(1f)) {
                // An empty or whitespace-only name falls back to the translated default label; one
                // line with an ellipsis keeps long names from wrapping.
                Text(node.name.ifBlank { tr("Przekaźnik HOP") }, style = Hop.t.titleS, color = inkPrimary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Status comes from the overall grid connection, not from this node, so every
                // relay shows the same state; that one flag picks both the label and its colour.
                Text(if (state.grid.connected) tr("połączony") else tr("łączę…"),
                    style = Hop.t.label, color = if (state.grid.connected) gridGreen else inkSecondary)
            }
            IconTap(G.CLOSE, tr("Zamknij"), color = inkSecondary, onClick = onClose)
        }
        Spacer(Modifier.height(Space.S8))
        Text(tr("Przekaźnik przenosi tylko zaszyfrowane koperty — nie może ich przeczytać."),
            style = Hop.t.body, color = inkSecondary, modifier = Modifier.padding(end = 14.dp))
    }
}
