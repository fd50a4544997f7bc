/*
 * Turns voice-room data into localized text and draws the Compose controls of the voice screens.
 * The text helpers map room modes, link kinds, hop counts, join errors, waits, ages and distances
 * to strings through tr and trp, and the components below call them with Hop theme colours.
 * PttButton keeps remembered state (the previous state, the last start time and a per-turn warning
 * flag) so it can fire haptics on state transitions. markPermissionsAsked and
 * rememberPermissionAsk share the "hop_voice" SharedPreferences file and its "asked_<permission>"
 * keys: the first writes them and the second reads them to decide between asking again and opening
 * the app settings.
 */
package app.hop.android.ui.voice

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.i18n.trp
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.glow
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import app.hop.android.voice.BatteryUi
import app.hop.android.voice.ClockFace
import app.hop.android.voice.JoinError
import app.hop.android.voice.MicState
import app.hop.android.voice.PttFace
import app.hop.android.voice.PttState
import app.hop.android.voice.Quality
import app.hop.android.voice.RoomLinkKind
import app.hop.android.voice.hoursMinutes
import app.hop.core.protocol.VoiceRoomPayload
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// ── labels ─────────────────────────────────────────────────────────────────

internal fun modeLabel(mode: Int) =
    if (mode == VoiceRoomPayload.MODE_PTT) tr("Krótkofalówka")
    else tr("Kanał nadawczy")

/**
 * Like modeLabel, only MODE_PTT is treated specially; every other mode value gets the broadcast
 * glyph.
 */
internal fun roomGlyph(mode: Int) =
    if (mode == VoiceRoomPayload.MODE_PTT) G.ROOM_PTT else G.ROOM_BROADCAST

/**
 * viaQr matters only for HOTSPOT and ssid only for SHARED. A null or blank ssid falls back to the
 * generic shared-network wording.
 */
internal fun linkLabel(link: RoomLinkKind, ssid: String?, viaQr: Boolean = false): String =
    when (link) {
        RoomLinkKind.HOTSPOT -> if (viaQr) {
            "${tr("Wi‑Fi pokoju")} · ${tr("dołączysz przez kod QR")}"
        } else {
            tr("Wi‑Fi pokoju")
        }
        RoomLinkKind.SHARED -> if (!ssid.isNullOrBlank()) {
            tr("Wi‑Fi: {0}", ssid)
        } else {
            tr("wspólna sieć Wi‑Fi")
        }
        RoomLinkKind.P2P_ONLY -> tr("tylko iPhone")
    }

/** Hop count to the host; null for a direct link, a warning from three hops on. */
internal fun hopsLabel(hops: Int): String? {
    // Zero, one or a negative count means a direct link, so the caller gets null and shows
    // nothing. For example, 2 gives the count and its plural word with no warning, while 3 or more
    // adds the too-far warning.
    if (hops <= 1) return null
    if (hops >= 3) return tr(
        "{0} {1} — może być za daleko",
        hops,
        trp(hops, "hop|hopy|hopów"),
    )
    return "$hops ${trp(hops, "hop|hopy|hopów")}"
}

/** Like [hopsLabel], but never null. */
internal fun hopsA11y(hops: Int): String = hopsLabel(hops) ?: tr("bezpośrednio")

/**
 * n is the number of rooms sharing one name; the plural word is chosen by trp for that same n.
 */
internal fun duplicateText(n: Int): String = tr(
    "Są {0} {1} o tej nazwie. Sprawdź gospodarza.",
    n,
    trp(n, "pokój|pokoje|pokoi"),
)

/**
 * Each parameter is read by one branch only: ssid by WRONG_NETWORK, max by FULL, retryAfterMs by
 * LOCKED and attemptsLeft by PASSWORD. The when is an expression over the enum, so a new JoinError
 * value must get a branch here before this compiles.
 */
internal fun joinErrorText(e: JoinError, ssid: String?, max: Int, retryAfterMs: Long, attemptsLeft: Int? = null): String = when (e) {
    // A null attemptsLeft adds no suffix. Zero is not null, so it is still appended as a count.
    JoinError.PASSWORD -> tr("Złe hasło. Sprawdź i spróbuj ponownie.") +
        (attemptsLeft?.let { " " + tr("Zostało prób w tej minucie: {0}.", it) } ?: "")
    JoinError.LOCKED -> tr("Za dużo prób. Spróbuj ponownie za {0}.", waitLabel(retryAfterMs))
    // Placeholder {0} appears twice, so max fills both sides of the fraction; a max of 8 shows as
    // "8/8".
    JoinError.FULL -> tr("Pokój jest pełny ({0}/{0}). Spróbuj za chwilę albo poproś gospodarza o drugi pokój.", max)
    JoinError.HOTSPOT_FULL -> tr("Sieć Wi‑Fi gospodarza nie przyjmie więcej telefonów. Poproś gospodarza o wspólną sieć Wi‑Fi.")
    JoinError.WIFI_OFF -> tr("Włącz Wi‑Fi, aby słuchać. Internet nie jest potrzebny.")
    JoinError.NO_WIFI_FOUND -> tr("Nie widzę sieci Wi‑Fi pokoju. Podejdź bliżej gospodarza i spróbuj ponownie.")
    JoinError.WIFI_CONNECT_FAILED -> tr("Nie udało się połączyć z siecią pokoju. Podejdź bliżej gospodarza i spróbuj ponownie.")
    // A blank ssid is treated like null and gives the generic request to join the host's network.
    JoinError.WRONG_NETWORK -> ssid?.takeIf { it.isNotBlank() }
        ?.let { tr("Ten pokój działa w sieci Wi‑Fi „{0}”. Połącz się z nią i wróć.", it) }
        ?: tr("Połącz się z tą samą siecią Wi‑Fi co gospodarz (zapytaj o jej nazwę).")
    JoinError.HOST_UNREACHABLE ->
        tr("Nie mogę połączyć się z gospodarzem. Podejdź bliżej. Jeśli to nie pomoże, sieć może blokować połączenia między telefonami — poproś gospodarza o „Utwórz sieć Wi‑Fi”.")
    JoinError.NEARBY_WIFI_PERMISSION ->
        tr("HOP potrzebuje dostępu do urządzeń Wi‑Fi w pobliżu, żeby połączyć się z siecią pokoju.")
    JoinError.P2P_ANDROID ->
        tr("Ten pokój działa tylko między iPhone'ami. Poproś gospodarza o „Utwórz sieć Wi‑Fi” albo wspólną sieć Wi‑Fi.")
    // Shows the device's own Android release string.
    JoinError.OLD_ANDROID -> tr("Pokoje głosowe działają od Androida 10. Ten telefon ma Androida {0}.", Build.VERSION.RELEASE)
    JoinError.CLOSED -> tr("Ten pokój jest już zamknięty.")
    JoinError.IDENTITY -> tr("Nie udało się potwierdzić, że to ten sam gospodarz, który ogłosił pokój. Nie dołączono — to może być podróbka.")
    JoinError.BLOCKED -> tr("Gospodarz nie wpuszcza Cię do tego pokoju.")
    JoinError.QR_STALE -> tr("Nie mogę znaleźć tego pokoju. Może jest zamknięty albo jesteś za daleko.")
    JoinError.HOTSPOT_QR -> tr("Ten pokój działa w sieci Wi‑Fi gospodarza. Zeskanuj jego kod QR, żeby do niej dołączyć.")
    JoinError.UPDATE_NEEDED -> tr("Ten pokój utworzyła nowsza wersja HOP. Zaktualizuj HOP, aby dołączyć.")
    JoinError.TIMEOUT -> tr("Gospodarz nie odpowiada. Spróbuj ponownie.")
    JoinError.TOO_FAST -> tr("Za dużo prób połączenia naraz. Poczekaj chwilę i spróbuj ponownie.")
}

/**
 * Rounds up to whole seconds with a floor of 1, so 0 or negative input shows "1 s". For example,
 * 61_500 ms becomes 62 s, shown as "1 min 2 s", and exactly 60_000 ms shows as "1 min 0 s".
 */
internal fun waitLabel(ms: Long): String {
    val s = max((ms + 999) / 1000, 1)
    if (s >= 60) return "${s / 60} min ${s % 60} s"
    return "$s s"
}

/** Approximate distance with the language's decimal separator. */
internal fun roomDistance(meters: Double): String =
    tr("ok. {0}", ClockFace.distance(meters, if (I18n.lang == "en") '.' else ','))

/**
 * Only 12 and 6 get their own phrases; every other hour is read as a position on the clock face.
 */
internal fun clockWords(hour: Int) = when (hour) {
    12 -> tr("prosto przed Tobą")
    6 -> tr("za Tobą")
    else -> tr("na godzinie {0}", hour)
}

/** Spoken accuracy of a position and how old it is. */
internal fun accuracyA11y(meters: Int, ago: String): String = tr(
    "Dokładność plus minus {0} {1}, pozycja sprzed {2}.",
    meters,
    trp(meters, "metr|metry|metrów"),
    ago,
)

/**
 * Rounds to the nearest second with a floor of 1, so 400 ms becomes (900 / 1000) = 0, which is
 * raised to 1 second.
 */
internal fun ageSpoken(ms: Long): String {
    val s = max(((ms + 500) / 1000).toInt(), 1)
    return when {
        // Under a minute the age is spoken in seconds.
        s < 60 -> "$s ${trp(s, "sekundy|sekund|sekund")}"
        // From 60 s up to but not including 3600 s, the age is spoken in minutes rounded to the
        // nearest one; for example, 150 s gives (150 + 30) / 60 = 3.
        s < 3600 -> {
            // Nearest minute.
            val m = (s + 30) / 60
            "$m ${trp(m, "minuty|minut|minut")}"
        }
        else -> {
            // Hours are truncated, not rounded, so 5399 s speaks as 1 hour.
            val h = s / 3600
            "$h ${trp(h, "godziny|godzin|godzin")}"
        }
    }
}

/** Distance rounded for speech: kilometres to one decimal, metres to 5 or 10. */
internal fun spokenDistance(meters: Double): String {
    // Rounds to tenths of a kilometre: 1249 m gives 12.49, rounded to 12, then 1.2. 1250 m gives
    // 12.5, rounded to 13, then 1.3. Locale.ROOT makes the formatted number use '.', which is then
    // swapped for ',' in every language except English.
    if (meters >= 1000) {
        val km = (meters / 100).roundToInt() / 10.0
        return tr(
            "{0} kilometra",
            String.format(Locale.ROOT, "%.1f", km).let { if (I18n.lang == "en") it else it.replace('.', ',') },
        )
    }
    // Below 100 m the value rounds to the nearest 5 with a floor of 5, so 2 m says 5 and 37 m says
    // 35. From 100 m up it rounds to the nearest 10, so 104 m says 100 and 995 m says 1000 metres.
    val m = if (meters < 100) {
        (max((meters / 5).roundToInt() * 5, 5))
    } else {
        (meters / 10).roundToInt() * 10
    }
    return "$m ${trp(m, "metr|metry|metrów")}"
}

// ── components ─────────────────────────────────────────────────────────────

/** Link quality in words, with the latency in ms when connected. */
@Composable
internal fun QualityRow(quality: Quality, ms: Int, modifier: Modifier = Modifier) {
    // Label and colour are picked together. WEAK and BAD share amber, and NONE uses secondary ink.
    val c = Hop.c
    val (label, color) = when (quality) {
        Quality.GOOD -> tr("Połączenie dobre") to c.inkPrimary
        Quality.WEAK -> tr("Słabe połączenie — możliwe przerwy") to c.amber
        Quality.BAD -> tr("Bardzo słabe połączenie — przerwy w dźwięku") to c.amber
        Quality.NONE -> tr("Łączę ponownie…") to c.inkSecondary
    }
    // mergeDescendants makes the glyph, label and latency one accessibility node, read as a single
    // phrase.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QualityGlyph(quality, color)
        Spacer(Modifier.width(10.dp))
        Text(text = label, color = color, style = Hop.t.body)
        // Latency is hidden while reconnecting and when ms is not positive, so "0 ms" never
        // appears.
        if (quality != Quality.NONE && ms > 0) {
            Text(text = " · ", color = c.inkTertiary, style = Hop.t.body)
            Text(text = "$ms ms", color = c.inkSecondary, style = Hop.t.dataMono)
        }
    }
}

/** Three dots for link strength: lit ones filled, the rest outlined; links past the lit ones dashed. */
@Composable
internal fun QualityGlyph(quality: Quality, color: Color) {
    // Number of filled dots; QualityGlyph draws GOOD, WEAK, BAD and NONE as 3, 2, 1 and 0.
    val lit = when (quality) {
        Quality.GOOD -> 3
        Quality.WEAK -> 2
        Quality.BAD -> 1
        Quality.NONE -> 0
    }
    // The canvas is 44×12 dp.
    androidx.compose.foundation.Canvas(Modifier.size(44.dp, 12.dp)) {
        val cy = size.height / 2f
        val dot = 4.dp.toPx()
        // The outer centres are inset by one radius so the end circles fit inside the canvas; the
        // middle dot sits at half width.
        val xs = listOf(dot, size.width / 2f, size.width - dot)
        // Draws the two links between neighbouring dots, each trimmed by one radius at both ends
        // so it stops at the circle edges.
        for (i in 0 until 2) {
            // Link i is solid only when dot i+1 is lit. For WEAK (lit = 2), link 0 is solid
            // because 1 < 2 and link 1 is dashed because 2 < 2 is false; GOOD has both links solid
            // and BAD has both dashed.
            drawLine(
                color = color,
                start = Offset(xs[i] + dot, cy),
                end = Offset(xs[i + 1] - dot, cy),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = if (i + 1 < lit) null
                else PathEffect.dashPathEffect(floatArrayOf(5f, 4f), 0f),
            )
        }
        // Unlit dots are outlined with a radius shrunk by 0.75 dp. A 1.5 dp stroke centred on that
        // radius reaches the same outer edge as a filled dot.
        xs.forEachIndexed { i, x ->
            if (i < lit) drawCircle(color, radius = dot, center = Offset(x, cy))
            else drawCircle(color, radius = dot - 0.75.dp.toPx(), center = Offset(x, cy), style = Stroke(1.5.dp.toPx()))
        }
    }
}

/** Seven-bar microphone level meter; dimmed while the level is near zero. */
@Composable
internal fun MicLevelMeter(level: Float, modifier: Modifier = Modifier) {
    val c = Hop.c
    // The bar height eases toward each new level over 50 ms; with reduced motion it jumps at once.
    val shown by animateFloatAsState(
        targetValue = level,
        animationSpec = if (Hop.motion.reduced) tween(0) else tween(50),
        label = "level",
    )
    androidx.compose.foundation.Canvas(
        modifier.size(70.dp, 22.dp).semantics { contentDescription = tr("Poziom mikrofonu") },
    ) {
        // Each of the seven bars gets a slot of one seventh of the width, and its stroke fills 55%
        // of that slot.
        val bars = 7
        val gap = size.width / bars
        repeat(bars) { i ->
            // Centre bars are the tallest.
            val shape = 1f - (kotlin.math.abs(i - bars / 2)) / (bars / 2 + 1f)
            // A 15% baseline plus up to 85% scaled by shape and level, never under 2 dp. At level
            // 1 the centre bar fills the height and the outer bars reach 0.15 + 0.25 × 0.85 ≈ 36%.
            val h = max(size.height * (0.15f + shape * shown * 0.85f), 2.dp.toPx())
            // The cyan or tertiary choice uses the animated value, so bars dim once the shown
            // level falls to 0.05 or below.
            drawLine(
                color = if (shown > 0.05f) c.cyan else c.inkTertiary,
                start = Offset(i * gap + gap / 2f, size.height / 2f - h / 2f),
                end = Offset(i * gap + gap / 2f, size.height / 2f + h / 2f),
                strokeWidth = gap * 0.55f,
                cap = StrokeCap.Round,
            )
        }
    }
}

/** The big microphone button. */
@Composable
internal fun MicToggle(
    state: MicState,
    /** 0..1 level while live; the ring is then 4..12 dp wide. */
    ring: Float,
    size: Dp,
    onToggle: () -> Unit,
    onAllow: () -> Unit,
    allowLabel: String = tr("Zezwól"),
) {
    // state drives everything on the face: the text, hint, fill, border, glyph and whether the
    // button responds to taps.
    val c = Hop.c
    val live = state == MicState.LIVE
    // text also serves as the accessibility state description. The empty hint for NO_PERMISSION
    // suppresses the hint line.
    val (text, hint) = when (state) {
        MicState.MUTED -> tr("Wyciszony") to tr("Dotknij, aby nadawać")
        MicState.LIVE -> tr("Nadajesz") to tr("Dotknij, aby wyciszyć")
        MicState.NO_PERMISSION -> tr("Brak dostępu do mikrofonu") to ""
        MicState.CALL -> tr("Wyciszony") to tr("Wstrzymano na czas rozmowy telefonicznej.")
    }
    // While live the ring grows from 4 dp at level 0 to 12 dp at level 1; otherwise the target is
    // 0 and the static outline is used instead.
    val ringWidth by animateFloatAsState(
        targetValue = if (live) 8f * ring + 4f else 0f,
        animationSpec = if (Hop.motion.reduced) tween(0) else tween(80),
        label = "ring",
    )
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The clip comes before the background so the fill is circular. The click is enabled only
        // for MUTED and LIVE, so taps during NO_PERMISSION or CALL do nothing.
        Box(
            Modifier
                .size(size)
                .then(if (live) Modifier.glow(c.cyan) else Modifier)
                .clip(CircleShape)
                .background(
                    when (state) {
                        MicState.LIVE -> c.ice
                        MicState.NO_PERMISSION -> c.surface3
                        else -> c.surface1
                    },
                )
                .border(
                    if (live) ringWidth.dp else c.outline,
                    if (live) c.cyan else c.lineStrong,
                    CircleShape,
                )
                .clickable(
                    enabled = state == MicState.MUTED || state == MicState.LIVE,
                    role = Role.Switch,
                    onClick = onToggle,
                )
                // Muted or live is announced as the switch's state.
                .semantics {
                    // A fixed name with the state as stateDescription lets a screen reader say
                    // "microphone" once and then the changing state.
                    contentDescription = tr("Mikrofon")
                    stateDescription = text
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The glyph is 40 dp when the button is larger than 140 dp, and 32 dp otherwise.
                Glyph(
                    if (live) G.MIC else G.MIC_OFF,
                    when (state) {
                        MicState.LIVE -> c.iceInk
                        MicState.NO_PERMISSION -> c.inkTertiary
                        else -> c.inkPrimary
                    },
                    size = if (size > 140.dp) 40.dp else 32.dp,
                    filled = live,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = text,
                    color = if (live) c.iceInk else c.inkPrimary,
                    style = Hop.t.bodyStrong,
                    textAlign = TextAlign.Center,
                )
                if (hint.isNotEmpty()) {
                    Text(
                        hint,
                        color = if (live) c.iceInk else c.inkSecondary,
                        style = Hop.t.labelS,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Only NO_PERMISSION adds the allow button below the circle, and that button calls
        // onAllow.
        if (state == MicState.NO_PERMISSION) {
            Spacer(Modifier.height(8.dp))
            SecondaryButton(allowLabel, onAllow)
        }
    }
}

/** The push-to-talk button. */
@Composable
internal fun PttButton(
    state: PttState,
    startedAtMs: Long?,
    maxTalkMs: Long,
    speaker: String?,
    windowMs: Long,
    ring: Float,
    onDown: () -> Unit,
    onUp: () -> Unit,
    onAllowMic: () -> Unit,
    allowLabel: String = tr("Zezwól"),
) {
    val c = Hop.c
    val view = LocalView.current
    val context = LocalContext.current
    // The AccessibilityManager is fetched once; the screen-reader check below it is re-evaluated
    // on every recomposition.
    val accessibility = remember { context.getSystemService(AccessibilityManager::class.java) }
    // Touch exploration, or any enabled service giving generic feedback, counts as a screen reader.
    val screenReader = accessibility != null && (
        accessibility.isTouchExplorationEnabled ||
            !accessibility.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC).isNullOrEmpty()
        )
    // pointerInput below restarts only when enabled changes, so the gesture loop reads these
    // delegates to call the latest onDown and onUp lambdas.
    val down by rememberUpdatedState(onDown)
    val up by rememberUpdatedState(onUp)
    var holding by remember { mutableStateOf(false) }
    val talking = state == PttState.TALKING
    // Holds the state seen by the previous effect run, so the haptic effect can compare old and
    // new states.
    var last by remember { mutableStateOf(state) }
    // Keeps the last start time after release, for the release haptic.
    var startedAt by remember { mutableStateOf(startedAtMs) }
    // Updated during composition whenever a start time is supplied. When startedAtMs turns null on
    // release, the old value stays for the end-of-turn check.
    if (startedAtMs != null) startedAt = startedAtMs
    // Haptics when talking starts, is refused or ends.
    LaunchedEffect(state) {
        // CONFIRM and REJECT need API 30; older phones get LONG_PRESS.
        fun tick(above: Int, legacy: Int) = view.performHapticFeedback(
            if (android.os.Build.VERSION.SDK_INT >= 30) above else legacy,
        )
        // The first matching branch wins; transitions that match no branch give no haptic.
        when {
            // Entering TALKING from any other state confirms the floor.
            state == PttState.TALKING && last != PttState.TALKING -> tick(16, 0) // CONFIRM
            (state == PttState.BUSY || state == PttState.NO_FLOOR) &&
                (last == PttState.WAITING || last == PttState.TALKING) -> tick(17, 0) // REJECT
            // A turn ending in FREE ticks once. If it ran to within 1.5 s of the limit it ticks
            // again; with maxTalkMs of 30_000 and a start 29_000 ms ago, 29_000 ≥ 28_500 gives the
            // double tick. startedAt is compared with System.currentTimeMillis, so it must be in
            // wall-clock milliseconds.
            last == PttState.TALKING && state == PttState.FREE -> {
                tick(4, 4) // CLOCK_TICK
                // Released close to the talk limit: a second tick.
                val started = startedAt
                if (started != null && System.currentTimeMillis() - started >= maxTalkMs - 1500) {
                    // The delay suspends inside the effect keyed on state, so a state change
                    // within 120 ms cancels it.
                    delay(120)
                    tick(4, 4)
                }
            }
        }
        // Records the current state for the next run's comparison.
        last = state
    }
    // windowMs acts as the current time, and the result is clamped at 0. For example, a windowMs
    // of 12_000 and a startedAtMs of 2_000 give 10_000 ms elapsed, and with maxTalkMs of 30_000
    // that leaves 20_000 ms.
    val elapsedMs = if (talking && startedAtMs != null) max(windowMs - startedAtMs, 0L) else 0L
    val remainingMs = max(maxTalkMs - elapsedMs, 0L)
    // The last ten seconds turn the ring amber.
    val amber = talking && remainingMs <= 10_000L
    // The key resets the flag whenever a new start time arrives, so each talk turn warns once.
    var warned by remember(startedAtMs) { mutableStateOf(false) }
    // The key uses whole seconds remaining, so the effect reruns once per second rather than on
    // every windowMs change. It ticks the first time the turn enters its last ten seconds.
    LaunchedEffect(talking, remainingMs / 1000) {
        if (talking && remainingMs <= 10_000L && !warned) {
            warned = true
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }
    // hint may be null. screenReader is passed so PttFace can word the face for spoken output.
    val (text, hint) = PttFace.text(state, elapsedMs, maxTalkMs, speaker, screenReader)
    // enabled gates both the touch gesture and the accessibility click action.
    val enabled = PttFace.enabled(state)
    // While talking the ring grows from 4 dp at level 0 to 10 dp at level 1.
    val ringWidth by animateFloatAsState(
        targetValue = if (talking) 6f * ring + 4f else 0f,
        animationSpec = if (Hop.motion.reduced) tween(0) else tween(80),
        label = "ptt",
    )
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(200.dp)
                .then(if (talking) Modifier.glow(c.cyan) else Modifier)
                .clip(CircleShape)
                .background(
                    when {
                        talking -> c.ice
                        state == PttState.NO_FLOOR || state == PttState.NO_MIC -> c.surface3
                        else -> c.surface1
                    },
                )
                // Waiting and busy get a fixed, dimmed outline.
                .border(
                    width = when (state) {
                        // WAITING and BUSY keep a fixed 2 dp outline; the width animates only
                        // while talking.
                        PttState.WAITING, PttState.BUSY -> 2.dp
                        else -> if (talking) ringWidth.dp else 2.dp
                    },
                    color = when (state) {
                        PttState.WAITING, PttState.BUSY -> c.inkSecondary.copy(alpha = 0.6f)
                        else -> if (talking) c.cyan
                            else if (state == PttState.FREE) c.inkPrimary else c.lineStrong
                    },
                    shape = CircleShape,
                )
                .pointerInput(enabled) {
                    // A disabled button returns at once, so no gesture is tracked. Keying on
                    // enabled restarts this block when enabled flips.
                    if (!enabled) return@pointerInput
                    // Every press calls down, and the matching release or a cancellation calls up,
                    // so a cancelled gesture still ends the turn.
                    awaitEachGesture {
                        awaitFirstDown()
                        holding = true
                        down()
                        waitForUpOrCancellation()
                        holding = false
                        up()
                    }
                }
                // `pointerInput` adds no semantics, so the button is described by hand.
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the child text and glyph semantics, so only this
                    // description is read.
                    role = Role.Switch
                    contentDescription = tr("Przycisk mówienia")
                    // Joins the face text and hint into one spoken state, or uses the text alone
                    // when there is no hint.
                    stateDescription = if (hint == null) text else "$text. $hint"
                    if (enabled) {
                        // Named for what a tap will do now.
                        onClick(label = if (talking) tr("Skończ mówić") else tr("Zacznij mówić")) {
                            // An accessibility tap toggles: while talking or waiting it releases,
                            // otherwise it presses. Returning true reports the action as handled.
                            if (talking || state == PttState.WAITING) up() else down(); true
                        }
                    }
                    // Polite announces state-description changes without interrupting current
                    // speech.
                    liveRegion = LiveRegionMode.Polite
                },
            contentAlignment = Alignment.Center,
        ) {
            // Talk-time ring that drains as the time runs out.
            if (talking && startedAtMs != null) {
                // frac is the share of talk time left, for example 20_000 / 30_000 gives a sweep
                // of 240°. The arc starts at the top (−90°) and shrinks as time runs out.
                val frac = (remainingMs.toFloat() / maxTalkMs).coerceIn(0f, 1f)
                val ringColor = if (amber) c.amber else c.iceInk
                // The 8 dp padding keeps the drain arc inside the border ring.
                androidx.compose.foundation.Canvas(Modifier.fillMaxSize().padding(8.dp)) {
                    drawArc(
                        color = ringColor, startAngle = -90f, sweepAngle = 360f * frac,
                        useCenter = false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            }
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Glyph(
                    if (state == PttState.NO_FLOOR || state == PttState.NO_MIC) G.MIC_OFF
                    else G.MIC,
                    when {
                        talking -> c.iceInk
                        enabled -> c.inkPrimary
                        else -> c.inkTertiary
                    },
                    size = 36.dp,
                    filled = talking,
                )
                Spacer(Modifier.height(8.dp))
                // Upper-casing uses the app language's locale so that letter case follows that
                // language's rules.
                Text(
                    // Upper case only on the idle face, and not for a screen reader.
                    text = if (state == PttState.FREE && !screenReader)
                        text.uppercase(java.util.Locale.forLanguageTag(I18n.lang)) else text,
                    color = if (talking) c.iceInk else c.inkPrimary,
                    style = Hop.t.bodyStrong,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                )
                hint?.let {
                    Text(
                        it,
                        color = if (talking) c.iceInk else c.inkSecondary,
                        style = Hop.t.labelS,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Only NO_MIC shows the allow button, which calls onAllowMic.
        if (state == PttState.NO_MIC) {
            Spacer(Modifier.height(8.dp))
            SecondaryButton(allowLabel, onAllowMic)
        }
    }
}

/** Battery level with a charging note or a time estimate; nothing when unknown. */
@Composable
internal fun BatteryLine(ui: BatteryUi?, hosting: Boolean, modifier: Modifier = Modifier) {
    val c = Hop.c
    // A null ui composes nothing, so the line takes no space.
    if (ui == null) return
    androidx.compose.foundation.layout.Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Glyph(G.BATTERY, c.inkSecondary, size = 18.dp)
            Spacer(Modifier.width(8.dp))
            // Branch order matters. Charging wins, then a measurement in progress or a missing
            // estimate. Only after that does hosting pick host wording over listening wording;
            // estimateMin is non-null in those last two branches.
            Text(
                when {
                    ui.charging -> tr("Bateria {0}% · ładowanie", ui.pct)
                    ui.measuring || ui.estimateMin == null ->
                        tr("Bateria {0}% · liczę zużycie…", ui.pct)
                    hosting -> tr(
                        "Bateria {0}% · wystarczy na ok. {1}",
                        ui.pct,
                        hoursMinutes(ui.estimateMin.toInt()),
                    )
                    else -> tr(
                        "Bateria {0}% · ok. {1} słuchania",
                        ui.pct,
                        hoursMinutes(ui.estimateMin.toInt()),
                    )
                },
                color = c.inkPrimary,
                style = Hop.t.body,
            )
        }
        // The low-battery note is shown only to a host. Its 26 dp start padding equals the 18 dp
        // glyph plus the 8 dp spacer, so it lines up with the text above.
        if (hosting && ui.lowForHost) {
            Text(
                tr("Przy długim wydarzeniu podłącz powerbank. Gdy bateria się skończy, pokój zniknie dla wszystkich."),
                modifier = Modifier.padding(start = 26.dp),
                color = c.amber,
                style = Hop.t.bodyS,
            )
        }
    }
}

/** Amber warning band around the content. */
@Composable
internal fun AmberBand(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val c = Hop.c
    // Background and border share one rounded shape. Padding comes after both, so the content sits
    // 12 dp inside the outline.
    Box(
        modifier
            .fillMaxWidth()
            .background(c.amberDim, RoundedCornerShape(Radius.xs))
            .border(c.hairline, c.amber, RoundedCornerShape(Radius.xs))
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Round room icon; cyan when active. */
@Composable
internal fun RoomIcon(mode: Int, active: Boolean, size: Dp = 40.dp) {
    val c = Hop.c
    Box(
        Modifier.size(size).clip(CircleShape).background(if (active) c.cyanDim else c.surface2),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 55% of the circle, so the default 40 dp icon draws a 22 dp glyph.
        Glyph(
            roomGlyph(mode),
            tint = if (active) c.cyan else c.inkSecondary,
            size = size * 0.55f,
        )
    }
}

/**
 * Applies the screen's horizontal margin and 8 dp vertical padding around a SectionLabel.
 */
@Composable
internal fun VoiceSectionHead(text: String, modifier: Modifier = Modifier) {
    SectionLabel(
        text,
        modifier = modifier.padding(horizontal = Space.margin, vertical = 8.dp),
    )
}

/** Clickable wrapper at least 48 dp tall. */
@Composable
internal fun Tap48(onClick: () -> Unit, content: @Composable () -> Unit) {
    // The minimum height comes before clickable, so the whole 48 dp area reacts to taps; the width
    // follows the content.
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

/** Records that these permissions have been requested. */
internal fun markPermissionsAsked(context: Context, permissions: Collection<String>) {
    // Writes one Boolean "asked_<permission>" key per entry into the same file
    // rememberPermissionAsk reads. apply() saves asynchronously, and an empty collection changes
    // nothing.
    val prefs = context.getSharedPreferences("hop_voice", Context.MODE_PRIVATE)
    val editor = prefs.edit()
    permissions.forEach { editor.putBoolean("asked_$it", true) }
    editor.apply()
}

/** What the permission button says and does: ask, or open the app's settings once asking no longer works. */
@Composable
internal fun rememberPermissionAsk(
    permissions: Array<String>,
    onResult: (granted: Boolean) -> Unit,
): PermissionAsk {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("hop_voice", Context.MODE_PRIVATE) }
    // True when any of the permissions was marked earlier. It is read once when first remembered,
    // and the result callback sets it afterwards.
    var askedBefore by remember {
        mutableStateOf(permissions.any { prefs.getBoolean("asked_$it", false) })
    }
    // Each result marks all requested permissions as asked. It reports granted when any entry in
    // the result is true, so an empty result reports false.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        askedBefore = true
        markPermissionsAsked(context, permissions.toList())
        onResult(result.values.any { it })
    }
    // Unwraps ContextWrapper layers until an Activity is found. With no Activity it stays null,
    // and the settings branch is never chosen.
    val activity = remember(context) {
        generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }
            .firstOrNull { it is android.app.Activity } as? android.app.Activity
    }
    // The same any-permission rule as the result callback: one granted permission counts as
    // granted.
    val granted = permissions.any {
        context.checkSelfPermission(it) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }
    // Asked before, nothing granted and no rationale to show: only the settings screen helps.
    val permanentlyDenied = askedBefore && !granted && activity != null &&
        permissions.none { activity.shouldShowRequestPermissionRationale(it) }
    // The settings variant passes true and the request variant false. runCatching stops a failed
    // startActivity from crashing, so the tap then does nothing.
    return if (permanentlyDenied) {
        PermissionAsk(tr("Otwórz ustawienia"), true) {
            runCatching {
                context.startActivity(
                    android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.net.Uri.parse("package:${context.packageName}"),
                    ),
                )
            }
        }
    } else {
        // Requests every permission in one system dialog; the spread passes a copy of the array.
        PermissionAsk(tr("Zezwól"), false) { launcher.launch(arrayOf(*permissions)) }
    }
}
