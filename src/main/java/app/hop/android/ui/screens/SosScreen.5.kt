package app.hop.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.MySos
import app.hop.android.model.MySosStage
import app.hop.android.model.mySosCopy
import app.hop.android.model.timeLabel
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.HopToggle
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.StatusLabel
import app.hop.android.ui.components.gridGreen
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.model.GeoPoint

@Composable
private fun SosSent(
    sos: MySos,
    state: HopUiState,
    locationUi: LocationUi,
    onShareLocation: (GeoPoint, Long?) -> Unit,
    onToggleShare: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onGoHome: () -> Unit,
) {
    val c = Hop.c
    var cancelOpen by remember { mutableStateOf(false) }

    Column(Modifier.padding(horizontal = Space.margin)) {
        Spacer(Modifier.height(Space.s16))
        val copy = mySosCopy(sos, state.grid.connected)
        when (copy.stage) {
            MySosStage.CANCELLED -> StatusLabel(copy.status, c.inkSecondary, G.EXPIRED)
            MySosStage.QUEUED -> StatusLabel(copy.status, c.amber, G.ALARM)
            else -> StatusLabel(copy.status, c.red, G.ALARM)
        }
        Spacer(Modifier.height(Space.s16))

        val titleColor = when (copy.stage) {
            MySosStage.WAITING, MySosStage.QUEUED -> c.amber
            else -> c.inkPrimary
        }
        // Queued and cancelled titles are announced politely by assistive tech.
        val announce = copy.stage == MySosStage.QUEUED || copy.stage == MySosStage.CANCELLED
        Text(
            copy.title,
            style = Hop.t.display,
            color = titleColor,
            modifier = if (announce) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier,
        )
        val reach = sos.reach
        // The reach line appears only in the REACHED stage and only when reach is non-null. Its
        // contentDescription makes the number and the phones text read as one phrase.
        if (copy.stage == MySosStage.REACHED && reach != null) {
            Text("$reach ${reach.phones()}", style = Hop.t.displayXl, color = c.inkPrimary,
                modifier = Modifier.semantics { contentDescription = "$reach ${reach.phones()}" })
        }
        copy.explanation?.let { Spacer(Modifier.height(8.dp)); Text(it, style = Hop.t.body, color = c.inkSecondary) }
        Spacer(Modifier.height(Space.s16))

        // The hop ladder — how far the alert has spread.
        if (sos.farthestHops > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The ladder is capped at 8 hops, at 22 dp each, so the canvas is at most 176 dp
                // wide. A count of 3 gives a 66 dp canvas with a step of 22 dp.
                val maxHops = sos.farthestHops.coerceAtMost(8)
                Canvas(Modifier.width((maxHops * 22).dp).height(12.dp)) {
                    val step = size.width / maxHops
                    drawLine(c.red, Offset(4.dp.toPx(), size.height / 2), Offset(size.width - 4.dp.toPx(), size.height / 2), strokeWidth = 2.dp.toPx())
                    // This draws maxHops + 1 dots, so the origin dot at index 0 sits at the start
                    // and one dot marks each hop. The origin dot is drawn larger.
                    for (i in 0..maxHops) {
                        // The end dots are pulled 4 dp inside the edges, matching the line's ends.
                        // Without this, the dots at x = 0 and x = width would be cut off.
                        val x = (i * step).coerceIn(4.dp.toPx(), size.width - 4.dp.toPx())
                        drawCircle(c.red, radius = if (i == 0) 4.dp.toPx() else 3.dp.toPx(), center = Offset(x, size.height / 2))
                    }
                }
                Spacer(Modifier.width(10.dp))
                // The label uses the uncapped farthestHops, so 12 hops reads as 12 even though
                // only 8 are drawn.
                Text(tr("Najdalej: {0} hop", sos.farthestHops), style = Hop.t.label, color = c.inkSecondary)
            }
            Spacer(Modifier.height(8.dp))
        }
        sos.text?.let { Text("„$it”", style = Hop.t.bodyL, color = c.inkPrimary); Spacer(Modifier.height(8.dp)) }
        copy.footer?.let { Text(it, style = Hop.t.body, color = c.inkSecondary) }
        copy.contacts?.let { Spacer(Modifier.height(8.dp)); Text(it, style = Hop.t.body, color = gridGreen) }

        // The location controls show only while the SOS has not been cancelled.
        if (sos.cancelledAtSec == null) {
            Spacer(Modifier.height(Space.s16))
            // Location sharing row: status text and the sharing toggle.
            Row(verticalAlignment = Alignment.Top) {
                Glyph(G.PIN, if (sos.location != null) c.red else c.inkSecondary, size = 20.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        sos.location?.let {
                            // locatedAtMs is divided by 1000 before it goes to timeLabel. Each
                            // suffix, time and accuracy, is left out when its value is null.
                            tr("Lokalizacja wysłana") +
                                (sos.locatedAtMs?.let { " · ${timeLabel(it / 1000)}" } ?: "") +
                                (it.accuracyMeters?.let { " · ±$it m" } ?: "")
                        } ?: tr("Lokalizacja nie została wysłana"),
                        style = Hop.t.bodyStrong, color = c.inkPrimary,
                    )
                    // The order matters here. Sharing being off wins first. The live-update text
                    // needs permission, location on and a fix together. Any other state falls back
                    // to LocationStatus.
                    when {
                        !sos.sharing -> Text(tr("Włącz, aby odbiorcy widzieli, gdzie jesteś."),
                            style = Hop.t.bodyS, color = c.inkTertiary)
                        locationUi.hasPermission && locationUi.locationOn && locationUi.fix != null ->
                            Text(tr("Aktualizuje się, gdy się przemieszczasz — także przy wygaszonym ekranie.") +
                                if (sos.updatesSent > 0) tr(" Wysłano aktualizacji: {0}.", sos.updatesSent) else "",
                                style = Hop.t.bodyS, color = c.inkSecondary)
                        else -> LocationStatus(locationUi, false)
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Keying on both callbacks rebuilds the toggle handler when either one changes.
                // locationUi.onToggle runs before onToggleShare.
                HopToggle(sos.sharing, remember(onToggleShare, locationUi) {
                    { on: Boolean -> locationUi.onToggle(on); onToggleShare(on) }
                }, tr("Udostępniaj moją lokalizację"))
            }
            // When locatedAtMs is null it counts as 0, so any fix passes the 30 s check.
            val fix = locationUi.fix
            // Offer a manual resend when no location was sent yet or the current fix is more than 30 s newer.
            if (sos.sharing && fix != null && (sos.location == null || fix.atMs - (sos.locatedAtMs ?: 0L) > 30_000)) {
                Spacer(Modifier.height(Space.s12))
                // Keying remember on fix makes the button send the newest position. Accuracy is
                // passed as Long, or null when the fix has none.
                SecondaryButton(tr("Wyślij aktualną pozycję"), remember(fix, onShareLocation) { { onShareLocation(fix.position, fix.accuracyMeters?.toLong()) } },
                    Modifier.fillMaxWidth())
            }
        }

        Spacer(Modifier.height(Space.s24))
        // An active SOS is cancelled only through the confirmation sheet. Once it is cancelled,
        // the button just leaves the screen.
        if (sos.cancelledAtSec == null) {
            SecondaryButton(tr("Odwołaj SOS"), { cancelOpen = true }, Modifier.fillMaxWidth())
        } else {
            PrimaryButton(tr("Gotowe"), onGoHome, Modifier.fillMaxWidth())
        }
    }

    // The sheet sits outside the padded Column. Dismissing it or choosing to keep the alarm clears
    // cancelOpen.
    if (cancelOpen) {
        HopSheet({ cancelOpen = false }) {
            Column {
                Text(tr("Odwołać alarm?"), style = Hop.t.title, color = c.inkPrimary)
                Spacer(Modifier.height(8.dp))
                Text(tr("Uratowani nie dotrą w miejsce, gdzie mogą na ciebie czekać. Zrób to tylko, jeśli jesteś bezpieczny."),
                    style = Hop.t.bodyS, color = c.inkSecondary)
                Spacer(Modifier.height(Space.s16))
                PrimaryButton(tr("Odwołaj SOS"), onCancel)
                Spacer(Modifier.height(8.dp))
                SecondaryButton(tr("Nie, zostaw aktywny"), { cancelOpen = false })
            }
        }
    }
}
