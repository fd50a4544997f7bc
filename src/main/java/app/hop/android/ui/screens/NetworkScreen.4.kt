package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.hop.android.model.HopUiState
import app.hop.android.model.LinkKind
import app.hop.android.model.RingNode
import app.hop.android.ui.orbit.OrbitPalette
import app.hop.android.ui.orbit.RoutePlan
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

// Horizontally scrollable legend of the link kinds used by direct peers,
// plus the internet link when any node on the ring is a relay or online.
@Composable
private fun Legend(state: HopUiState, modifier: Modifier) {
    val c = Hop.c
    // The palette is rebuilt only when the theme colours change.
    val palette = remember(c) { OrbitPalette(c, false) }
    // Only direct peers (one hop) count. Peers whose first hop has no primary kind are dropped.
    val kinds = peopleOf(state).filter { it.hops == 1 }.mapNotNull { LinkKind.primary(it.firstHop) }
    val showWan = state.ring.any { it.relay || it.online }
    // Peers sharing a link kind collapse to one entry. An empty set means no legend row at all.
    val active = (kinds + listOfNotNull(if (showWan) LinkKind.INTERNET else null)).toSet()
    if (active.isEmpty()) return
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Walking the enum entries rather than the set keeps the legend in declaration order,
        // whatever order the peers arrive in.
        LinkKind.entries.filter { it in active }.forEach { k ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(14.dp, 3.dp).clip(RoundedCornerShape(2.dp)).background(palette.link(k)))
                Spacer(Modifier.width(5.dp))
                Text(linkName(k), style = Hop.t.labelS, color = c.inkSecondary, maxLines = 1)
            }
        }
    }
}

/**
 * A card with the theme's surface/hairline/radius.
 */
@Composable
private fun CardShell(content: @Composable () -> Unit) {
    val c = Hop.c
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(Radius.m))
            .background(c.surface1)
            .border(c.hairline, c.lineHair, RoundedCornerShape(Radius.m))
            .padding(start = Space.margin, top = 10.dp, end = 6.dp, bottom = Space.s16),
        Arrangement.Top, Alignment.Start,
    ) { content() }
}

@Composable
private fun PersonCard(
    state: HopUiState,
    node: RingNode,
    plan: RoutePlan,
    onOpenChat: () -> Unit,
    onOpenRelayKey: () -> Unit,
) {
    val c = Hop.c
    // This is the name of the first relay on the ring, or null when there is none.
    val relayName = state.ring.firstOrNull { it.relay }?.name
    CardShell { personCardContent(c, node, plan, relayName, onOpenRelayKey, onOpenChat, state) }
}
