/*
 * Guides the user toward the host's shared position. It combines the host's position from the
 * session, the phone's own fix, the compass heading and a ticking clock into a `CompassWords`
 * value. That value is built only when both positions are known. `ClockFace` turns the bearing and
 * heading into a clock hour, decides whether the user has arrived and gates what the live region
 * speaks. The remembered `Spoken` holds the last announcement between recompositions. The status
 * text below the dial checks, in order, for a missing source, missing permission, location turned
 * off and no own fix.
 */
package app.hop.android.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.CompassDial
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.screens.LOCATION_PERMISSIONS
import app.hop.android.ui.screens.rememberHeading
import app.hop.android.ui.screens.rememberLocationAccess
import app.hop.android.ui.screens.rememberNowMs
import app.hop.android.ui.screens.rememberOwnFix
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.ClockFace
import app.hop.android.voice.VoiceSessionUi
import app.hop.core.model.GeoPoint
import app.hop.core.voice.SourceCompass

/**
 * The way to the room's source (the host's shared position): a compass dial, the distance, the
 * clock-face direction and a spoken line that is re-announced only when it changed enough
 * ([ClockFace.announce]).
 */
@Composable
fun RoomCompassScreen(session: VoiceSessionUi, onBack: () -> Unit) {
    val c = Hop.c
    val view = LocalView.current
    // Keyed on `Unit`, so the screen is turned on once on entry, and the returned result runs only
    // when the screen leaves.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        CompassScreenKeepOnDispose(view)
    }
    // Each permission result bumps this counter, which is the key of `rememberLocationAccess`, so
    // access is read again after every answer.
    var asked by remember { mutableIntStateOf(0) }
    val ask = rememberPermissionAsk(LOCATION_PERMISSIONS) { asked++ }
    val access by rememberLocationAccess(asked)
    // Without permission the own fix is disabled. Keying on `access` restarts the fix when
    // permission or location settings change.
    val own by rememberOwnFix(enabled = access.hasPermission, key = access)
    val heading by rememberHeading()
    val now by rememberNowMs()
    // The shared source is rebuilt as a `GeoPoint` from its E7 coordinates and accuracy; no shared
    // source leaves it null.
    val source = session.source?.let { GeoPoint(it.latE7, it.lonE7, it.accuracyM) }
    val ownFix = own
    val words = if (source != null && ownFix != null) {
        // A source without a `locatedAtMs` is timed at `now`, so its age counts as zero.
        val compass = SourceCompass.of(ownFix.point, ownFix.atMs, source, session.source?.locatedAtMs ?: now, now)
        // The clock hour needs a heading, so without one only the distance is spoken.
        val hour = heading?.let { ClockFace.hour(compass.bearingDegrees, it.trueDegrees(ownFix.point).toDouble()) }
        val atSource = ClockFace.atSource(compass.distanceMeters, compass.uncertaintyMeters)
        // At the source the whole line is "you're here". Otherwise the distance and the clock
        // words are joined with ", ", and a missing hour is dropped.
        val said = if (atSource) tr("Jesteś na miejscu.")
        else listOfNotNull(spokenDistance(compass.distanceMeters), hour?.let { clockWords(it) }).joinToString(", ")
        CompassWords(compass.distanceMeters, said, hour, atSource, compass)
    } else null
    // The live region repeats only what ClockFace.announce lets through, so a screen reader is not
    // flooded once a second.
    val spoken = remember { Spoken() }
    // The last announced values go to `announce` together with the new ones, and only a pass it
    // accepts replaces them. Otherwise the previous text stays in the live region.
    if (words != null && ClockFace.announce(spoken.hour, spoken.meters, spoken.at, words.hour, words.meters, now)) {
        spoken.hour = words.hour; spoken.meters = words.meters; spoken.at = now; spoken.text = words.words
    } else if (words == null) {
        // Losing either position clears the memory, so the next valid fix is compared against
        // nothing.
        spoken.hour = null; spoken.meters = null; spoken.at = null; spoken.text = ""
    }
    Column(Modifier.fillMaxSize().background(c.bgBase)) {
        BackHeader(onBack) {
            Text(tr("Kierunek do: {0}", session.hostAuthor?.shown ?: session.roomName), color = c.inkPrimary, style = Hop.t.titleS)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            // The age is `now` minus the source time, and a source without a time has age zero.
            // Staleness is never claimed while there is no source.
            val stale = source != null && ClockFace.stale(now - (session.source?.locatedAtMs ?: now))
            CompassDial(
                words?.compass?.bearingDegrees,
                heading?.trueDegrees(ownFix?.point),
                c.amber,
                c.red,
                stale || words?.atSource == true,
                words?.words ?: tr("Kompas, kierunek jeszcze nieznany"),
            )
            Text(spoken.text, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = c.inkSecondary, style = Hop.t.bodyS)
            Column(Modifier.padding(horizontal = Space.margin), horizontalAlignment = Alignment.CenterHorizontally) {
                // The first matching problem wins: the host's missing position comes before the
                // user's missing permission, then location being off, then no own fix.
                when {
                    source == null -> Text(
                        if (session.sourceWithdrawn) tr("Gospodarz przestał pokazywać kierunek.") else tr("Czekam na pozycję gospodarza…"),
                        color = c.inkPrimary, style = Hop.t.title, textAlign = TextAlign.Center,
                    )
                    !access.hasPermission -> {
                        Text(tr("Potrzebuję Twojej lokalizacji"), color = c.inkPrimary, style = Hop.t.title, textAlign = TextAlign.Center)
                        TextAction(ask.label, ask.launch)
                    }
                    !access.locationOn -> Text(tr("Lokalizacja w telefonie jest wyłączona"), color = c.inkPrimary, style = Hop.t.title, textAlign = TextAlign.Center)
                    words == null -> Text(tr("Szukam Twojej pozycji GPS…"), color = c.inkPrimary, style = Hop.t.title, textAlign = TextAlign.Center)
                    words.atSource -> Text(tr("Jesteś na miejscu"), color = c.inkPrimary, style = Hop.t.display, textAlign = TextAlign.Center)
                    else -> {
                        Text(roomDistance(words.meters), color = c.inkPrimary, style = Hop.t.displayXl)
                        words.hour?.let { Text(clockWords(it), color = c.inkSecondary, style = Hop.t.title) }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The accuracy and age line shows only with a computed direction, and turns amber
                // once the source is stale.
                if (words != null) {
                    Text(
                        accuracyA11y(words.compass.uncertaintyMeters, ageSpoken(words.compass.sourceAgeMs)),
                        color = if (stale) c.amber else c.inkSecondary, style = Hop.t.bodyS, textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** What the live region last said, for [ClockFace.announce]. */
private class Spoken(var hour: Int? = null, var meters: Double? = null, var at: Long? = null, var text: String = "")
