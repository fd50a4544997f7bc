/*
 * Shows a screen that points the user toward the sender of an SOS alarm, together with helpers
 * that expose location permission and provider state, own position fixes, compass headings and a
 * ticking clock as Compose State. SosCompassScreen requests permission on entry and bumps a
 * counter when the dialog returns, so rememberLocationAccess re-reads. The resulting access value
 * is the key that restarts position collection in rememberOwnFix. From the own fix and the alarm's
 * location it derives distance, bearing and a "very close" flag, then renders the dial, a status
 * line, a turn hint, a facts block and copy/map actions. Age labels in the facts block refresh
 * every second through rememberNowMs, and the screen is kept on while shown.
 */
package app.hop.android.ui.screens

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.location.Compass
import app.hop.android.location.Fix
import app.hop.android.location.Heading
import app.hop.android.location.Positioning
import app.hop.android.model.SosItem
import app.hop.android.model.timeLabel
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockIcon
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.CompassDial
import app.hop.android.ui.components.G
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.model.Geo
import app.hop.core.model.GeoPoint
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Fine and coarse are requested together through RequestMultiplePermissions, both on entry and
 * from the allow button.
 */
val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

/** Stan uprawnienia i włączenia lokalizacji. Odświeża się na PROVIDERS_CHANGED, ON_RESUME i po zmianie klucza. */
@Composable
fun rememberLocationAccess(key: Int): State<LocationAccess> {
    val context = LocalContext.current
    // The initial value is read synchronously inside remember, so the first frame already shows
    // real state rather than a placeholder.
    fun read() = readLocationAccess(context)
    val access = remember { mutableStateOf(read()) }
    // Re-reads whenever the caller changes key. SosCompassScreen passes a counter that increments
    // after each permission dialog, because a permission result is not a provider change and the
    // broadcast alone would not report it.
    LaunchedEffect(key) { access.value = read() }
    // Re-reads on every resume, which picks up changes made in the system location settings opened
    // by the button; nothing needs undoing on pause.
    LifecycleResumeEffect(Unit) {
        access.value = read()
        onPauseOrDispose {}
    }
    DisposableEffect(Unit) {
        val onChanged = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) { access.value = read() }
        }
        // If registration throws, the screen still works on the resume and key refreshes. The flag
        // stops onDispose from unregistering a receiver that was never registered, which would
        // throw IllegalArgumentException.
        val registered = runCatching {
            ContextCompat.registerReceiver(
                context, onChanged,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }.isSuccess
        onDispose { if (registered) context.unregisterReceiver(onChanged) }
    }
    return access
}

/** Reads the current location access (also used by [LocationAccessReceiver]). */
fun readLocationAccess(context: Context) =
    LocationAccess(Positioning.hasPermission(context), Positioning.isLocationOn(context))

/**
 * produceState restarts its producer whenever enabled or key changes, cancelling the previous
 * collection. When the producer returns early, the state keeps whatever fix it last held rather
 * than resetting to null.
 */
@Composable
fun rememberOwnFix(enabled: Boolean, key: Any? = null): State<Fix?> {
    val context = LocalContext.current
    return produceState<Fix?>(null, enabled, key) {
        if (!enabled || !Positioning.hasPermission(context)) return@produceState
        Positioning.updates(context).collect { value = it }
    }
}

/**
 * Stays null until Compass.headings emits its first reading; collection lasts as long as the
 * caller stays composed.
 */
@Composable
fun rememberHeading(): State<Heading?> {
    val context = LocalContext.current
    return produceState<Heading?>(null) {
        Compass.headings(context).collect { value = it }
    }
}

/** Czas bieżący odświeżany co sekundę — napis „x min temu” ma sam się starzeć na ekranie. */
@Composable
fun rememberNowMs(): State<Long> = produceState(System.currentTimeMillis()) {
    // The loop ends only when the producer coroutine is cancelled as the composable leaves
    // composition; each tick recomposes every reader of the value.
    while (true) {
        delay(1_000); value = System.currentTimeMillis()
    }
}

/**
 * Negative intervals clamp to zero. Below an hour minutes are rounded to nearest, so 150 s gives
 * (150+30)/60 = 3 and 90 s gives 2. Above an hour both parts are truncated, so 3725 s gives 1 h 2
 * min.
 */
fun agoPl(ms: Long): String {
    val sec = (ms / 1000).coerceAtLeast(0)
    return when {
        sec < 45 -> tr("przed chwilą")
        sec < 90 -> tr("minutę temu")
        sec < 3600 -> tr("{0} min temu", (sec + 30) / 60)
        else -> tr("{0} h {1} min temu", sec / 3600, (sec % 3600) / 60)
    }
}

@Composable
fun SosCompassScreen(item: SosItem?, onBack: () -> Unit) {
    val c = Hop.c
    val context = LocalContext.current
    val view = LocalView.current
    // The view's keepScreenOn flag is set for as long as the screen is composed and cleared in
    // onDispose.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Counts permission dialog results; its only role is to serve as the refresh key for
    // rememberLocationAccess.
    var permissionRequests by remember { mutableIntStateOf(0) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionRequests++ }
    val access by rememberLocationAccess(permissionRequests)
    val hasPerm = access.hasPermission
    val locationOn = access.locationOn

    // Prośba o uprawnienie od razu po wejściu na ekran, jeśli go jeszcze nie ma.
    LaunchedEffect(Unit) {
        // Checks Positioning directly instead of access and runs once per entry to the screen.
        if (!Positioning.hasPermission(context)) permissionLauncher.launch(LOCATION_PERMISSIONS)
    }
    // Bez uprawnienia nie zbieramy aktualizacji pozycji.
    val ownFix by rememberOwnFix(enabled = hasPerm, key = access)
    val heading by rememberHeading()
    val now by rememberNowMs()

    // A null location selects the "no location shared" note below instead of the compass.
    val target = item?.location

    Column(modifier = Modifier.fillMaxSize().background(c.bgBase)) {
        BackHeader(onBack = onBack) {
            Text(
                text = item?.let { tr("Kierunek do: {0}", it.from) } ?: tr("Kierunek"),
                style = Hop.t.titleS, color = c.inkPrimary,
            )
        }

        item?.author?.unverifiedLine?.let {
            Text(it, modifier = Modifier.padding(horizontal = Space.margin), style = Hop.t.dataMono, color = c.amber)
        }
        item?.author?.warning?.let {
            Text(it, modifier = Modifier.padding(horizontal = Space.margin), style = Hop.t.labelS, color = c.red)
        }

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when {
                item == null -> Note(tr("Ten alarm nie jest już dostępny."))
                target == null -> Note(tr(
                    "{0} nie udostępnia lokalizacji w tym alarmie. Odpowiedz wiadomością lub szukaj w pobliżu — alarm przeszedł {1} hop.",
                    item.from, item.hops,
                ))
                else -> {
                    // Distance and bearing stay null until an own fix exists. Example for
                    // veryClose: target ±20 m plus own ±8 m gives a 28 m threshold, so 25 m counts
                    // as very close. With neither accuracy known the floor of 15 m applies.
                    val distance = ownFix?.point?.let { Geo.distanceMeters(it, target) }
                    val bearing = ownFix?.point?.let { Geo.bearingDegrees(it, target) }
                    val trueHeading = heading?.trueDegrees(ownFix?.point)
                    // Niepewność położenia: suma dokładności obu pozycji.
                    val accuracy = (target.accuracyMeters ?: 0) + (ownFix?.point?.accuracyMeters ?: 0)
                    // Bardzo blisko, gdy odległość nie przekracza niepewności (co najmniej 15 m).
                    val veryClose = distance != null && distance <= maxOf(15.0, accuracy.toDouble())

                    // The arrow is drawn grey for a cancelled alarm and red otherwise. The spoken
                    // description falls back to "direction unknown" while bearing is null.
                    CompassDial(
                        bearing,
                        trueHeading,
                        if (item.cancelled) c.inkTertiary else c.red,
                        c.red,
                        veryClose,
                        if (bearing == null) tr("Kompas, kierunek jeszcze nieznany")
                        else tr("Kompas. Cel na {0}, {1} stopni.", tr(Geo.cardinalPl(bearing)), bearing.roundToInt()),
                    )

                    // Merged semantics with a polite live region make screen readers announce the
                    // status line and hint together whenever they change.
                    Column(
                        modifier = Modifier.padding(horizontal = Space.margin)
                            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Główny wiersz: stan lokalizacji albo odległość.
                        when {
                            // Order matters: permission and provider state are checked before
                            // distance, because a fix kept from before permission or location was
                            // lost would otherwise still show a distance.
                            !hasPerm -> Text(tr("Potrzebuję Twojej lokalizacji"),
                                style = Hop.t.title, color = c.inkPrimary, textAlign = TextAlign.Center)
                            !locationOn -> Text(tr("Lokalizacja w telefonie jest wyłączona"),
                                style = Hop.t.title, color = c.inkPrimary, textAlign = TextAlign.Center)
                            distance == null -> Text(tr("Szukam Twojej pozycji GPS…"),
                                style = Hop.t.title, color = c.inkPrimary, textAlign = TextAlign.Center)
                            veryClose -> Text(tr("Jesteś bardzo blisko"),
                                style = Hop.t.display, color = c.inkPrimary, textAlign = TextAlign.Center)
                            else -> Text(
                                text = localDistance(distance),
                                style = Hop.t.displayXl, color = c.inkPrimary,
                            )
                        }
                        // Wskazówka: co zrobić albo w którą stronę iść.
                        Spacer(Modifier.height(4.dp))
                        // bearing and distance come from the same own point, so bearing == null
                        // here matches the "searching GPS" case above. Example: bearing 47.6
                        // yields "na <cardinal> · 48°", plus a turn hint only once a heading is
                        // known.
                        val hint = when {
                            !hasPerm -> tr("Potrzebna do kierunku i odległości. Nie wychodzi z telefonu.")
                            !locationOn -> tr("Włącz lokalizację — GPS działa bez internetu i zasięgu.")
                            bearing == null -> tr("Wyjdź na otwartą przestrzeń — GPS potrzebuje widoku nieba.")
                            veryClose -> tr("Różnica jest mniejsza niż dokładność GPS (±{0} m). Rozglądaj się i nawołuj.", accuracy)
                            else -> tr("na {0} · {1}°", tr(Geo.cardinalPl(bearing)), bearing.roundToInt()) +
                                (trueHeading?.let { " · " + turnHint(Geo.delta(it.toDouble(), bearing)) }.orEmpty())
                        }
                        Text(hint, style = Hop.t.bodyL, color = c.inkSecondary, textAlign = TextAlign.Center)
                    }

                    // Only one action is offered at a time: granting permission comes first; the
                    // settings shortcut appears once permission exists but location is off.
                    if (!hasPerm || !locationOn) {
                        Spacer(Modifier.height(Space.s16))
                        PrimaryButton(
                            if (!hasPerm) tr("Zezwól na lokalizację") else tr("Włącz lokalizację"),
                            {
                                if (!hasPerm) permissionLauncher.launch(LOCATION_PERMISSIONS)
                                else context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            },
                            Modifier.padding(horizontal = Space.margin).fillMaxWidth(),
                        )
                    }

                    // The calibration warning shows only for a heading flagged unreliable; a
                    // missing heading is handled separately below.
                    heading?.takeIf { !it.reliable }?.let {
                        Spacer(Modifier.height(Space.s12))
                        Text(
                            tr("Kompas niedokładny — porusz telefonem w kształcie ósemki."),
                            modifier = Modifier.padding(horizontal = Space.margin),
                            style = Hop.t.body, color = c.amber, textAlign = TextAlign.Center,
                        )
                    }
                    // With no heading yet, the text depends on whether the device reports a
                    // compass at all.
                    if (heading == null) {
                        Spacer(Modifier.height(Space.s12))
                        Text(
                            if (Compass.isAvailable(context)) tr("Uruchamiam kompas…")
                            else tr("Ten telefon nie ma kompasu. Strzałka zakłada, że góra ekranu wskazuje północ."),
                            modifier = Modifier.padding(horizontal = Space.margin),
                            style = Hop.t.body, color = c.inkSecondary, textAlign = TextAlign.Center,
                        )
                    }

                    // Wiek danych — stara pozycja dostaje bursztyn.
                    Spacer(Modifier.height(Space.s24))
                    // Facts receives now, so its age labels and amber colouring follow the
                    // one-second ticker.
                    Block(null) { Facts(item, target, ownFix, now) }

                    // Dwa działania obok siebie: kopiowanie współrzędnych i otwarcie w mapach.
                    Row(
                        modifier = Modifier.padding(Space.margin),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Locale.ROOT keeps the decimal separator a dot whatever the device
                        // language; five decimals, e.g. 50.1 and 19.5 become "50.10000, 19.50000".
                        val coords = String.format(Locale.ROOT, "%.5f, %.5f", target.latitude, target.longitude)
                        SecondaryButton(
                            tr("Kopiuj współrzędne"),
                            {
                                // The clip label names the sender; a missing ClipboardManager
                                // makes the tap do nothing.
                                context.getSystemService(ClipboardManager::class.java)
                                    ?.setPrimaryClip(ClipData.newPlainText("SOS ${item.from}", coords))
                            },
                            Modifier.weight(1f),
                        )
                        // Przycisk map tylko wtedy, gdy jakaś aplikacja obsłuży adres geo:.
                        val mapIntent = remember(coords) {
                            // The geo: URI centres on 0,0 and puts the point in q= with a label in
                            // parentheses. The label is URI-encoded so spaces or brackets in the
                            // sender's name cannot break the query.
                            Intent(Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=${target.latitude},${target.longitude}(${Uri.encode("SOS ${item.from}")})"))
                        }
                        // The button is hidden when no installed app resolves the intent. The
                        // result is cached per intent, which is itself cached per coordinate
                        // string.
                        val canOpenMap = remember(mapIntent) { mapIntent.resolveActivity(context.packageManager) != null }
                        if (canOpenMap) SecondaryButton(tr("Otwórz w mapach"), {
                            // runCatching swallows a failed launch, leaving the user on this
                            // screen.
                            runCatching { context.startActivity(mapIntent) }
                        }, Modifier.weight(1f))
                    }

                    Text(
                        tr("Kierunek to linia prosta — w terenie omijaj przeszkody. Jeśli jest zasięg, przekaż współrzędne pod 112."),
                        modifier = Modifier.padding(horizontal = Space.margin).padding(bottom = Space.s32),
                        style = Hop.t.bodyS, color = c.inkTertiary, textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Positive delta means turn right. Examples: 10 gives "straight on", 30 gives right, -40 gives
 * left, -170 gives "turn back", since magnitude is checked before sign.
 */
fun turnHint(delta: Double): String = when {
    kotlin.math.abs(delta) <= 12 -> tr("idź prosto")
    kotlin.math.abs(delta) >= 160 -> tr("zawróć")
    delta > 0 -> tr("skręć w prawo")
    else -> tr("skręć w lewo")
}

/**
 * Centred explanatory text used for the two states where there is no compass to show.
 */
@Composable
private fun Note(text: String) {
    Text(text, modifier = Modifier.padding(Space.margin), style = Hop.t.bodyL, color = Hop.c.inkSecondary,
        textAlign = TextAlign.Center)
}

@Composable
private fun Facts(item: SosItem, target: GeoPoint, ownFix: Fix?, now: Long) {
    val c = Hop.c
    // locatedAtMs is in milliseconds while atSec and updatedAtSec are in seconds, hence the
    // division by 1000 before timeLabel. Example: a fix 20 minutes old is 1_200_000 ms, above the
    // 900_000 ms limit, so the line turns amber.
    val locatedAt = item.locatedAtMs
    @Composable
    fun line(icon: G, text: String, color: Color = c.inkPrimary) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BlockIcon(icon, c.inkSecondary)
            Spacer(Modifier.width(14.dp))
            Text(text, style = Hop.t.body, color = color)
        }
    }

    // Od kiedy pozycja: starsza niż 15 minut na bursztynowo.
    val whenText = if (locatedAt != null) "${agoPl(now - locatedAt)} (${timeLabel(locatedAt / 1000)})"
    else tr("z alarmu o {0}", timeLabel(item.updatedAtSec ?: item.atSec))
    // The accuracy suffix is omitted when the alarm carries no accuracy.
    val accuracy = target.accuracyMeters?.let { " · ±$it m" }.orEmpty()
    line(
        G.PIN,
        tr("Pozycja {0}: ", item.from) + whenText + accuracy,
        if (locatedAt != null && now - locatedAt > 15 * 60_000L) c.amber else c.inkPrimary,
    )
    // Twoja własna pozycja i jej dokładność.
    line(
        G.COMPASS,
        ownFix?.let { tr("Twoja pozycja: ±{0} m · {1}", it.point.accuracyMeters ?: "?", agoPl(now - it.atMs)) }
            ?: tr("Twoja pozycja: jeszcze nieustalona"),
    )
    // A cancelled alarm replaces the time, hop count and battery details with a single notice.
    if (item.cancelled) {
        line(G.EXPIRED, tr("Alarm został odwołany przez nadawcę."), c.inkSecondary)
    } else {
        // A hop count of 1 reads as "directly"; the battery suffix is appended only when the alarm
        // reports a percentage.
        line(
            G.ALARM,
            tr("Alarm {0} · {1}", timeLabel(item.atSec),
                if (item.hops == 1) tr("bezpośrednio") else tr("{0} hop od Ciebie", item.hops)) +
                item.batteryPct?.let { tr(" · bateria {0} %", it) }.orEmpty(),
        )
    }
}

/**
 * The Polish formatter's decimal comma is swapped for a dot only when the UI language is English.
 */
fun localDistance(meters: Double): String {
    val text = Geo.formatDistancePl(meters)
    return if (I18n.lang == "en") text.replace(',', '.') else text
}
