package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.RingNode
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.staggerIn
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

import kotlin.comparisons.compareBy

fun RingNode.showName() = if (verified) name else shown(this)

/** People = verified contacts (drawn as contacts, not anonymous dots). */
fun peopleOf(state: HopUiState) = state.ring.filter { it.verified && !it.relay }

@Composable
private fun NetworkList(state: HopUiState, onSelect: (String) -> Unit) {
    val c = Hop.c
    val people = peopleOf(state)
    val nearby = people.filter { it.hops == 1 }.sortedWith(compareBy({ !it.verified }, { it.name }))
    // Fewest hops first, then by name, e.g. a 2-hop node before any 3-hop node.
    val mesh = people.filter { it.hops > 1 }.sortedWith(compareBy({ it.hops }, { it.name }))
    // Drawn from the whole ring, not just people, so an online verified contact can appear here as
    // well as under Obok or Przez mesh.
    val made = state.ring.filter { it.online }.sortedBy { it.name }
    val relay = state.ring.firstOrNull { it.relay }
    // Keyed on state so lookups always use the current ring; an unknown key yields null.
    val resolve = remember(state) { { key: String -> state.ring.firstOrNull { it.key == key }?.let { shown(it) } } }
    // Unkeyed, so first() is asked once while this list stays composed and the answer holds across
    // recompositions.
    val fresh = remember { Entrances.first("network-list") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = Space.s8),
        horizontalAlignment = Alignment.Start,
    ) {
        // The hint depends on whether a relay exists, not on grid state.
        if (people.isEmpty()) {
            Text(if (relay != null) tr("Wiadomości do kontaktów mogą iść przez internet.") else tr("Wiadomości poczekają i wyślą się same."),
                style = Hop.t.body, color = c.inkSecondary, modifier = Modifier.padding(horizontal = Space.margin, vertical = Space.s8))
        }

        // Running index for the staggered entrance of each block.
        var idx = 0

        @Composable
        fun section(title: String, nodes: List<RingNode>) {
            // Empty sections return before idx++, so stagger indices stay contiguous, e.g. with no
            // mesh nodes the internet section gets index 1.
            if (nodes.isEmpty()) return
            Block(title, Modifier.padding(top = Space.s16).staggerIn(idx++, fresh)) {
                nodes.forEach { n -> ContactRow(n, resolve(n.key), ::initialOf, Modifier.clickable(role = Role.Button) { onSelect(n.key) }) }
            }
        }

        section(tr("Obok ({0})", nearby.size), nearby)
        section(tr("Przez mesh ({0})", mesh.size), mesh)
        section(tr("Przez internet ({0})", made.size), made)

        // HOP Grid gateway block
        if (relay != null || state.grid.onGrid) {
            val gw = relay
            Block(tr("Internet"), Modifier.padding(top = Space.s16).staggerIn(idx++, fresh)) {
                // Whole row is the tap target when a relay is known.
                val tap = Modifier.fillMaxWidth().heightIn(min = 56.dp).let { if (gw != null) it.clickable(role = Role.Button) { onSelect(gw.key) } else it }
                    .semantics(mergeDescendants = true) { }
                Row(tap.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(gridGreen), contentAlignment = Alignment.Center) {
                        Glyph(G.LOCK, size = 18.dp, color = Color.White)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(gw?.name ?: tr("Przekaźnik HOP"), style = Hop.t.bodyStrong, color = c.inkPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(if (state.grid.connected) tr("połączony") else tr("łączę…"), style = Hop.t.bodyS, color = if (state.grid.connected) gridGreen else c.inkSecondary)
                    }
                }
            }
        }

        // Leaves scroll room below the last block.
        Spacer(Modifier.height(240.dp))
    }
}
