package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.wifi.VoiceWifiDiag

/*
 * Developer diagnostics screen: header, node identity, counters, drops,
 * links, transports, Bluetooth and the voice Wi-Fi host and join state.
 */
@Composable
fun DevScreen(state: HopUiState, onBack: () -> Unit) {
    val c = Hop.c
    val dev = state.dev
    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack) {
            Text(tr("Diagnostyka"), style = Hop.t.titleS, color = c.inkPrimary)
        }
        Hairline()
        // weight(1f) gives the scrolling column the height left under the fixed header; without a
        // bounded height, verticalScroll would have nothing to scroll within.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(Space.margin),
        ) {
            Text("Node ID", style = Hop.t.labelS, color = c.inkTertiary)
            // Breaks the ID into 16-character lines, so a 64-character ID shows as 4 lines. An
            // empty ID renders as empty text.
            Text(
                dev.nodeId.chunked(16).joinToString("\n"),
                style = Hop.t.dataMono,
                color = c.inkPrimary,
            )
            Spacer(Modifier.height(Space.s16))
            // Counters laid out three per row.
            listOf(
                tr("bezpośredni") to dev.direct,
                tr("znane profile") to dev.knownProfiles,
                tr("trasy") to dev.routes,
                tr("w Store") to dev.stored,
                "SeenPackets" to dev.seen,
                tr("wysłane") to dev.sent,
                tr("odebrane") to dev.received,
                tr("przekazane") to dev.relayed,
                tr("duplikaty") to dev.duplicates,
            ).chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.Top) {
                    // Each cell takes weight(1f), so the nine counters fill three equal rows.
                    // Adding a tenth would leave a last row whose single cell spans the full
                    // width.
                    row.forEach { (label, value) ->
                        Column(Modifier.weight(1f)) {
                            Text(value.toString(), style = Hop.t.dataL, color = c.inkPrimary)
                            Text(label, style = Hop.t.labelS, color = c.inkSecondary)
                        }
                    }
                }
            }
            // With no drops, the whole section, including its spacer, is left out.
            if (dev.drops.isNotEmpty()) {
                Text(tr("Odrzucone"), style = Hop.t.labelS, color = c.inkTertiary)
                dev.drops.forEach { (k, v) ->
                    Text("$k  $v", style = Hop.t.dataMono, color = c.inkSecondary)
                }
                Spacer(Modifier.height(Space.s16))
            }
            Text(tr("Łącza (transport: symulowany)"), style = Hop.t.labelS, color = c.inkTertiary)
            dev.links.forEach { Text(it, style = Hop.t.dataMono, color = c.inkSecondary) }
            Spacer(Modifier.height(Space.s16))
            Text("Transports · recovery", style = Hop.t.labelS, color = c.inkTertiary)
            // The recovery line is optional and, when present, comes before the transport lines.
            dev.recovery?.let { Text(it, style = Hop.t.labelS, color = c.inkSecondary) }
            dev.transports.forEach {
                Text(it, style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing), color = c.inkSecondary)
            }
            Spacer(Modifier.height(Space.s16))
            Text("Bluetooth", style = Hop.t.labelS, color = c.inkTertiary)
            dev.bluetooth.forEach {
                Text(it, style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing), color = c.inkSecondary)
            }
            Spacer(Modifier.height(Space.s16))
            // These come from VoiceWifiDiag's own state, not from HopUiState, so they recompose
            // this screen independently of dev updates.
            val diagHost by VoiceWifiDiag.host.collectAsState()
            val diagJoin by VoiceWifiDiag.join.collectAsState()
            Text(
                tr("Pokój głosowy · sieć Wi‑Fi gospodarza"),
                style = Hop.t.labelS, color = c.inkTertiary,
            )
            diagHost?.let { h ->
                VoiceWifiDiag.hostLines(h).forEach { line ->
                    Text(
                        "host · $line", style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing),
                        color = c.inkSecondary,
                    )
                }
            }
            // The clock is read during composition, so any time-relative values in these lines
            // change only when something else triggers recomposition.
            diagJoin?.let { j ->
                VoiceWifiDiag.joinLines(j, System.currentTimeMillis()).forEach { line ->
                    Text(
                        "join · $line", style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing),
                        color = c.inkSecondary,
                    )
                }
            }
            // The placeholder appears only when neither a host nor a join attempt has been
            // recorded. If either exists, its lines replace it.
            if (diagHost == null && diagJoin == null) {
                Text(
                    tr("Jeszcze bez prób w tej sesji aplikacji."),
                    style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing),
                    color = c.inkSecondary,
                )
            }
            Spacer(Modifier.height(Space.s16))
            Text(tr("Log na żywo"), style = Hop.t.labelS, color = c.inkTertiary)
            dev.log.forEach {
                Text(it, style = Hop.t.labelS.copy(letterSpacing = Hop.t.dataMono.letterSpacing), color = c.inkSecondary)
            }
        }
    }
}
