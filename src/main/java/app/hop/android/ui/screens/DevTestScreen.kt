/*
 * Renders a developer screen that either shows a running message test or lets the user set one up.
 * The screen reads `state.devTest` to decide whether a run is active. The setup form keeps its
 * choices in `rememberSaveable` state, so they survive recreation. Two effects keep the chosen
 * peer and interval within what the current contact list allows. "Start" passes those choices to
 * `controller.startDevTest`, and "Stop" calls `controller.stopDevTest`. The three top-level
 * helpers turn run state into translated strings.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.DevTestUi
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.real.DevTestSchedule
import app.hop.android.real.DevTestSlowdown
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.BlockNoteToggle
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.components.Segmented
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

// Dev-only: send numbered, timestamped messages to a chosen contact on a schedule to measure what gets
// through. UI shell over [HopUiState.devTest] / [HopController.startDevTest].

/** Label for a run length in hours, or "until stopped" when there is none. */
internal fun devTestDuration(hours: Int?): String = hours?.let { tr("{0} h", it) } ?: tr("Do zatrzymania")

/**
 * Gives the off label when no run exists; otherwise it gives a running label carrying `t.sent`,
 * the count of messages sent so far.
 */
internal fun devTestSummary(t: DevTestUi?): String = if (t == null) tr("Wyłączone") else tr("Trwa · wysłano {0}", t.sent)

/** Why this run slowed itself down, as a plain sentence. */
internal fun devTestSlowdownLine(s: DevTestSlowdown): String = when (s) {
    // The `when` has no else branch, so adding a `DevTestSlowdown` value will not compile until it
    // gets its own sentence here.
    DevTestSlowdown.NOT_VERIFIED -> tr("Teraz co 1 min: kontakt niezweryfikowany.")
    DevTestSlowdown.NOT_IN_MESH -> tr("Teraz co 1 min: kontakt poza siecią mesh.")
    DevTestSlowdown.BATTERY_SAVER -> tr("Teraz co 1 min: oszczędzanie baterii.")
}

/**
 * Shows the setup form only while `state.devTest` is null. Switching to the running card leaves
 * the form's saved state in place, so the same choices come back after a stop.
 */
@Composable
fun DevTestScreen(state: HopUiState, controller: HopController, onBack: () -> Unit) {
    val c = Hop.c
    val running = state.devTest

    // Keeps only contacts that are not blocked and can be written to. They are sorted by
    // lowercased name so the order ignores case. The list is rebuilt on every recomposition.
    val peers = state.contacts.filter { it.isContact && !it.blocked && it.canWrite }.sortedBy { it.name.lowercase() }
    // The initializer runs only once, with null when there are no peers. Later changes to the list
    // are handled by the effect below.
    var peer by rememberSaveable { mutableStateOf(peers.firstOrNull()?.key) }
    // Holds the interval in seconds and is shared by both interval rows.
    var everySec by rememberSaveable { mutableIntStateOf(300) }
    // Indexes `DevTestSchedule.DURATIONS_H` directly here and at Start, so that list needs at
    // least two entries.
    var durIdx by rememberSaveable { mutableIntStateOf(1) }
    var vanish by rememberSaveable { mutableStateOf(false) }

    // Keep the selected peer valid as the contact list changes.
    LaunchedEffect(peers.map { it.key }) {
        // Runs on first composition and whenever the keys change. A selection that disappeared
        // falls back to the first peer, or to null when the list is empty.
        if (peer == null || peers.none { it.key == peer }) peer = peers.firstOrNull()?.key
    }
    // An unverified contact gets no fast intervals, so raise any faster pick to one minute.
    val verified = peers.firstOrNull { it.key == peer }?.verified == true
    // Keyed on `verified`, so it runs when the flag turns false. For example, switching to an
    // unverified contact after picking a sub-minute pace raises `everySec` to `NORMAL_MIN_SEC`.
    // Picks at or above that value are left alone.
    LaunchedEffect(verified) { if (!verified && everySec < DevTestSchedule.NORMAL_MIN_SEC) everySec = DevTestSchedule.NORMAL_MIN_SEC }

    // Only the inner column takes the remaining height and scrolls, so the back header stays
    // fixed.
    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack = onBack) { Text(tr("Wiadomości testowe"), style = Hop.t.titleS, color = c.inkPrimary) }
        Hairline()
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(Space.margin),
        ) {
            Text(
                tr("Wysyła do wybranego kontaktu ponumerowaną wiadomość z godziną, baterią i trybem internetu — do mierzenia, czy i kiedy dociera. Tylko do testów w terenie."),
                style = Hop.t.bodyS, color = c.inkSecondary,
            )
            Spacer(Modifier.height(Space.s16))

            if (running != null) {
                // `nowSec` is in seconds, while the card compares it with millisecond timestamps,
                // hence the factor of 1000.
                RunningCard(running, state.nowSec * 1000)
                Spacer(Modifier.height(Space.s12))
                SecondaryButton(tr("Zatrzymaj"), { controller.stopDevTest() }, Modifier.fillMaxWidth(), G.CLOSE, c.redText, c.redText)
            } else {
                // Why the last run ended on its own, announced politely.
                state.devTestEnded?.let { reason ->
                    Text(reason, style = Hop.t.bodyStrong, color = c.inkSecondary, modifier = Modifier.padding(bottom = Space.s12).semantics { liveRegion = LiveRegionMode.Polite })
                }
                SectionLabel(tr("Do kogo"))
                Spacer(Modifier.height(Space.s8))
                // With no peers, `peer` ends up null, so the forEach draws nothing and Start stays
                // disabled.
                if (peers.isEmpty()) Text(tr("Brak kontaktów, do których można napisać."), style = Hop.t.body, color = c.inkSecondary)
                peers.forEach { contact ->
                    val sel = peer == contact.key
                    // Each row acts as a radio button for accessibility, with a minimum 48 dp
                    // height for touch. The `selected` semantics mirrors the check glyph.
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(8.dp))
                            .clickable(role = Role.RadioButton) { peer = contact.key }.semantics { this.selected = sel }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(contact.name, style = Hop.t.bodyStrong, color = c.inkPrimary, modifier = Modifier.weight(1f))
                        // Reachability hint only; it does not block selection.
                        Text(if (contact.hops != null) tr("w sieci") else tr("poza zasięgiem"), style = Hop.t.labelS, color = c.inkTertiary)
                        Spacer(Modifier.width(10.dp))
                        // The empty 20 dp spacer matches the glyph's width, so the hint column
                        // lines up on every row.
                        if (sel) Glyph(G.CHECK, c.ice, size = 20.dp) else Spacer(Modifier.width(20.dp))
                    }
                }

                Spacer(Modifier.height(Space.s16))
                SectionLabel(tr("Co ile"))
                Spacer(Modifier.height(Space.s8))
                // Intervals of a minute or more are always offered; faster ones only for a verified contact.
                val gatedIntervals = DevTestSchedule.INTERVALS_SEC.filter { it >= DevTestSchedule.NORMAL_MIN_SEC }
                // The two interval rows split `INTERVALS_SEC` at `NORMAL_MIN_SEC` with `>=` and
                // `<`, so a value belongs to at most one row. When `everySec` is a fast pick,
                // `indexOf` gives -1 here.
                Segmented(gatedIntervals.map { DevTestSchedule.intervalLabel(it) }, gatedIntervals.indexOf(everySec), { everySec = gatedIntervals[it] }, Modifier.fillMaxWidth())
                if (verified) {
                    // This row exists only for a verified peer. If the peer becomes unverified,
                    // the effect above has already moved `everySec` out of this range.
                    val fastIntervals = DevTestSchedule.INTERVALS_SEC.filter { it < DevTestSchedule.NORMAL_MIN_SEC }
                    Spacer(Modifier.height(Space.s8))
                    Segmented(fastIntervals.map { DevTestSchedule.intervalLabel(it) }, fastIntervals.indexOf(everySec), { everySec = fastIntervals[it] }, Modifier.fillMaxWidth())
                    Text(
                        tr("Szybko: tylko zweryfikowany kontakt w sieci mesh, najwyżej 2\u00a0h. Przez przekaźnik — co 1\u00a0min."),
                        style = Hop.t.labelS, color = c.inkTertiary, modifier = Modifier.padding(top = 4.dp),
                    )
                }

                Spacer(Modifier.height(Space.s16))
                SectionLabel(tr("Jak długo"))
                Spacer(Modifier.height(Space.s8))
                // A null hour count means no end and is labelled "∞".
                Segmented(DevTestSchedule.DURATIONS_H.map { it?.let { h -> tr("{0} h", h) } ?: "∞" }, durIdx, { durIdx = it }, Modifier.fillMaxWidth())
                // Spells out the open-ended choice in words, since "∞" alone is terse.
                if (DevTestSchedule.DURATIONS_H[durIdx] == null) {
                    Text(
                        devTestDuration(null),
                        style = Hop.t.labelS, color = c.inkTertiary, modifier = Modifier.padding(top = 4.dp),
                    )
                }

                Spacer(Modifier.height(Space.s16))
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface2)) {
                    // The toggle writes straight into `vanish`, which is only read when Start is
                    // pressed.
                    BlockNoteToggle(G.TIMER, tr("Znikają 1 dzień po odczytaniu"), tr("Usuwa je HOP u obu osób; nieprzeczytane zostają."), vanish, { vanish = it })
                }

                Spacer(Modifier.height(Space.s16))
                PrimaryButton(
                    tr("Rozpocznij"),
                    { peer?.let { controller.startDevTest(it, everySec, DevTestSchedule.DURATIONS_H[durIdx], vanish) } },
                    Modifier.fillMaxWidth(), enabled = peer != null && peers.any { it.key == peer },
                )
            }

            // These notes follow the if/else, so they show both while running and while idle.
            Spacer(Modifier.height(Space.s16))
            Text(
                tr("Działa też w tle (usługa „Działaj w tle”). Gdy telefon usypia (Doze), wysyłka może się opóźnić — godzina w treści pokazuje, kiedy wiadomość naprawdę wyszła. Do dokładnych odstępów włącz „Zawsze aktywny”."),
                style = Hop.t.bodyS, color = c.inkTertiary,
            )
            // Shows the message cap that `RunningCard` also uses for open-ended runs.
            Text(
                tr("Najwyżej {0} wiadomości w jednym teście; wyłączenie trybu dewelopera zatrzymuje test.", DevTestSchedule.MAX_MESSAGES),
                style = Hop.t.bodyS, color = c.inkTertiary, modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Draws a snapshot of one run. The caller supplies `nowMs`, so the card refreshes whenever
 * `state.nowSec` changes.
 */
@Composable
private fun RunningCard(ui: DevTestUi, nowMs: Long) {
    val c = Hop.c
    // Formatted up front, but shown only while the next send is still in the future.
    val next = DevTestSchedule.clock(ui.nextAtMs)
    // Picks one of three endings. A fast run with an end shows the time left: 90 minutes to go
    // passes 5,400,000 ms to `hoursMinutes`. Other runs with an end show the clock time of the
    // end. Runs with no end show the message cap instead.
    val endLine = if (ui.fast && ui.endsAtMs != null) tr("zostało {0} h", DevTestSchedule.hoursMinutes((ui.endsAtMs - nowMs)))
    else if (ui.endsAtMs != null) tr("do {0}", DevTestSchedule.clock(ui.endsAtMs))
    else tr("do zatrzymania (najwyżej {0} wiadomości)", DevTestSchedule.MAX_MESSAGES)
    // One polite live region over the whole card, so its updates are announced together.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.surface2).padding(Space.s16)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Glyph(G.FORWARDING, c.cyan, size = 18.dp); Spacer(Modifier.width(8.dp))
            Text(tr("Test trwa: {0}", ui.peerName), style = Hop.t.bodyStrong, color = c.inkPrimary)
        }
        Spacer(Modifier.height(6.dp))
        // Combines the pace label with whichever ending was picked above.
        Text(tr("Co {0} · {1}", DevTestSchedule.intervalLabel(ui.everySec), endLine), style = Hop.t.body, color = c.inkSecondary)
        // Once `nowMs` reaches `nextAtMs`, the card says the next message is due now rather than
        // showing a time already past.
        val upcoming = nowMs < ui.nextAtMs
        Text(if (upcoming) tr("Wysłano {0} · następna o {1}", ui.sent, next) else tr("Wysłano {0} · następna teraz", ui.sent), style = Hop.t.body, color = c.inkPrimary)
        if (ui.vanish) Text(tr("Znikają 1 dzień po odczytaniu"), style = Hop.t.bodyS, color = c.inkSecondary)
        // Why it slowed itself down, spelled with the schedule it uses now.
        ui.slowdown?.let { Text(devTestSlowdownLine(it), style = Hop.t.bodyS, color = c.amber, modifier = Modifier.padding(top = 4.dp)) }
        // The last sent text is shown in a monospace style, so numbered lines read clearly.
        ui.lastText?.let { Text(tr("Ostatnia: {0}", it), style = Hop.t.dataMono, color = c.inkSecondary, modifier = Modifier.padding(top = 6.dp)) }
        // Any problem text is shown as given, in amber like the slowdown note.
        ui.problem?.let { Text(it, style = Hop.t.bodyS, color = c.amber, modifier = Modifier.padding(top = 4.dp)) }
    }
}
