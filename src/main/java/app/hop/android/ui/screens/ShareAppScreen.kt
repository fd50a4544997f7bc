/*
 * Lets the user hand the installed app to someone nearby through a hotspot, a shared Wi‑Fi
 * network, the system share sheet or, in debug or developer mode, a loopback test. ShareAppScreen
 * reads the installed package once and collects the AppShare and PreparedApk state flows. It picks
 * a pane from the share state: a progress line while starting, ServingPane while serving, and
 * ChoosePane for any other state, including failures and timeouts. ChoosePane sends the chosen
 * route to AppShare.start or to the two helpers at the end of the file. Those helpers share the
 * preparing and sendFailed flags that the screen owns. A split install must first get an archive
 * through PreparePane before any route is offered.
 */
package app.hop.android.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.hop.android.BuildConfig
import app.hop.android.InternetMode
import app.hop.android.i18n.tr
import app.hop.android.share.AppShare
import app.hop.android.share.InstalledApk
import app.hop.android.share.PreparedApk
import app.hop.android.share.SharePrepare
import app.hop.android.share.ShareFlow
import app.hop.android.share.ShareMode
import app.hop.android.share.ShareText
import app.hop.android.share.ShareView
import app.hop.android.share.WifiStep
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockRow
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.android.voice.wifi.HotspotPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Share the installed HOP with someone nearby: over this phone's hotspot, over a shared Wi‑Fi, or
 * as a file through the system share sheet. Leaving the screen stops serving (see
 * [ShareAppScreenDisposable]).
 */
@Composable
fun ShareAppScreen(
    onBack: () -> Unit,
    devMode: Boolean,
    internetMode: InternetMode,
    onOpenInternet: () -> Unit,
) {
    val c = Hop.c
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // remember has no keys here, so the package is read once and kept for as long as the screen
    // stays composed.
    val installed = remember { InstalledApk.read(context) }
    // Each new value from either flow recomposes the screen, which re-derives apk and the pane
    // below.
    val share by AppShare.state.collectAsState()
    val prepared by PreparedApk.state.collectAsState()
    // A split install shares the prepared archive once one is cached; null until then.
    val apk = remember(installed, prepared) {
        // prepared is a key so that every PreparedApk emission re-runs the cache lookup. When a
        // download finishes, apk changes from null to the prepared copy. Any mode other than
        // PREPARE uses installed as is, so apk can only be null for a PREPARE install.
        if (installed.mode == ShareMode.PREPARE) cachedApk(context)?.let { InstalledApk.prepared(installed, it) } else installed
    }
    // Both flags are created here and passed down, so ChoosePane and the two helpers read and
    // write the same state. preparing guards against a second copy, and sendFailed drives the file
    // error line. Because they use plain remember, both reset when the screen is recreated.
    val preparing = remember { mutableStateOf(false) }
    val sendFailed = remember { mutableStateOf(false) }
    // Asked before the hotspot starts; a refusal still starts, so the failure shows as PERMISSION.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The granted Boolean is ignored. If apk is still null, nothing starts.
        apk?.let { AppShare.start(context, it, AppShare.Via.HOTSPOT) }
    }

    // A DisposableEffect block must end with its dispose result. Here that result is
    // ShareAppScreenDisposable, which runs when owner changes or the screen leaves composition.
    DisposableEffect(owner) {
        // Copies handed to the share sheet are dropped once they are an hour old.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) AppShare.cleanCache(context)
        }
        // An observer added to a lifecycle that is already resumed is sent the events up to that
        // state. This means the cleanup also runs once when the screen opens.
        owner.lifecycle.addObserver(observer)
        ShareAppScreenDisposable(owner, observer, context)
    }

    // Only Starting and Serving get their own pane. Every other state falls to CHOOSE, so failures
    // and timeouts are reported inside ChoosePane next to the route list.
    val pane = when (share) {
        is AppShare.State.Starting -> Pane.STARTING
        is AppShare.State.Serving -> Pane.SERVING
        else -> Pane.CHOOSE
    }

    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack) {
            Text(tr("Udostępnij HOP"), style = Hop.t.titleS, color = c.inkPrimary, modifier = Modifier.semantics { heading() })
        }
        Hairline()
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = Space.s16, bottom = Space.s32),
        ) {
            when (pane) {
                Pane.CHOOSE -> ChoosePane(apk, installed, share, devMode, internetMode, onOpenInternet, scope, preparing, sendFailed, ask)
                Pane.STARTING -> Text(
                    if ((share as? AppShare.State.Starting)?.via == AppShare.Via.HOTSPOT) tr("Włączam hotspot…") else tr("Uruchamiam udostępnianie…"),
                    style = Hop.t.bodyStrong, color = c.inkSecondary,
                    modifier = Modifier.padding(horizontal = Space.margin).semantics { liveRegion = LiveRegionMode.Polite },
                )
                // If share is no longer Serving at this read, the let is skipped and the pane
                // draws nothing.
                Pane.SERVING -> (share as? AppShare.State.Serving)?.let { ServingPane(it) }
            }
        }
    }
}

/**
 * The when checks its branches in order. A PREPARE install without an archive gets PreparePane. No
 * apk, RECOMMEND mode, or an apk with no file gets only the website with its QR. Only in the
 * remaining case can apk be used as a non-null file to share, through a smart cast on the
 * parameter.
 */
@Composable
private fun ColumnScope.ChoosePane(
    apk: InstalledApk?,
    installed: InstalledApk,
    share: AppShare.State,
    devMode: Boolean,
    internetMode: InternetMode,
    onOpenInternet: () -> Unit,
    scope: CoroutineScope,
    preparing: MutableState<Boolean>,
    sendFailed: MutableState<Boolean>,
    ask: ManagedActivityResultLauncher<String, Boolean>,
) {
    val c = Hop.c
    val context = LocalContext.current
    Text(
        tr("Wyślij HOP osobie obok — bez sklepu i bez internetu."),
        style = Hop.t.bodyL, color = c.inkSecondary,
        modifier = Modifier.padding(horizontal = Space.margin).padding(bottom = Space.s16),
    )
    when {
        apk == null && installed.mode == ShareMode.PREPARE -> PreparePane(internetMode, onOpenInternet)
        apk == null || apk.mode == ShareMode.RECOMMEND || apk.apk == null -> Column(Modifier.padding(horizontal = Space.margin)) {
            Text(tr("Tej instalacji HOP nie da się wysłać jako plik. Poleć stronę:"), style = Hop.t.body, color = c.inkPrimary)
            Spacer(Modifier.height(Space.s12))
            Website(true)
        }
        else -> {
            Block(null) {
                BlockRow(
                    G.WIFI, tr("Przez hotspot tego telefonu"), tr("bez internetu"),
                    remember(apk) { ApkChoiceWifiAction(context, apk, ask, sendFailed) },
                )
                BlockDivider()
                // Clears a stale file error before starting, so the problem line reflects only
                // this attempt.
                BlockRow(G.GLOBE, tr("W tej samej sieci Wi‑Fi"), null, { sendFailed.value = false; AppShare.start(context, apk, AppShare.Via.WIFI) })
                BlockDivider()
                BlockRow(
                    G.SHARE, tr("Wyślij plik"), if (preparing.value) tr("przygotowuję…") else null,
                    remember(apk) { ApkChoiceSendAction(scope, preparing, sendFailed, context, apk) },
                )
                if (ShareFlow.showLoopback(BuildConfig.DEBUG, devMode)) {
                    BlockDivider()
                    BlockRow(G.PHONE, tr("Tylko ten telefon (test)"), null, { AppShare.start(context, apk, AppShare.Via.LOOPBACK) })
                }
            }
            // Checked in order, so a file-copy failure hides an earlier hotspot or timeout
            // message. For example, with sendFailed true and share Failed(HOTSPOT), only the file
            // message shows until another route clears sendFailed.
            val problem = when {
                sendFailed.value -> tr("Nie udało się przygotować pliku do wysłania.")
                share is AppShare.State.Failed -> shareProblemText(share.problem)
                share is AppShare.State.TimedOut -> tr("Minęło 15 minut — udostępnianie zatrzymane.")
                else -> null
            }
            problem?.let {
                Text(
                    it, style = Hop.t.bodyStrong, color = c.amber,
                    modifier = Modifier.padding(horizontal = Space.margin, vertical = Space.s12)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            // apk is a file share in this branch, so version and size always describe what would
            // be sent, including a prepared copy.
            Text(
                tr("Wersja {0} · {1}", apk.versionName, ShareText.size(apk.sizeBytes)),
                style = Hop.t.bodyS, color = c.inkTertiary,
                modifier = Modifier.padding(horizontal = Space.margin, vertical = Space.s8),
            )
            Column(Modifier.padding(horizontal = Space.margin, vertical = Space.s12), content = shareAppWebsite)
        }
    }
}

/** Split install with no archive yet: fetch one (only with the internet always on). */
@Composable
private fun ColumnScope.PreparePane(internetMode: InternetMode, onOpenInternet: () -> Unit) {
    val c = Hop.c
    val context = LocalContext.current
    // This is the same flow the screen collects. Reading it here lets the pane follow download
    // progress without passing the state down.
    val state by PreparedApk.state.collectAsState()
    Column(Modifier.padding(horizontal = Space.margin)) {
        Text(tr("Ta instalacja HOP składa się z kilku plików. Najpierw pobierzemy jeden plik do wysłania."), style = Hop.t.body, color = c.inkPrimary)
        Spacer(Modifier.height(Space.s12))
        // Working shows the bytes fetched so far. A Done whose result isn't Ready shows the
        // failure line. Any other state adds nothing.
        when (val s = state) {
            is PreparedApk.State.Working -> Text(tr("Pobieram… {0}", ShareText.size(s.bytes)), style = Hop.t.bodyS, color = c.inkSecondary)
            is PreparedApk.State.Done -> if (s.result !is SharePrepare.Result.Ready) {
                Text(tr("Nie udało się przygotować pliku."), style = Hop.t.bodyS, color = c.amber)
            }
            else -> {}
        }
        Spacer(Modifier.height(Space.s12))
        // When the mode isn't allowed, the internet settings link lets the user change it. The new
        // internetMode then reaches this pane through the screen's parameters.
        if (SharePrepare.allowed(internetMode)) {
            // Disabled while Working, so repeated taps can't start a second download.
            PrimaryButton(tr("Przygotuj plik"), { PreparedApk.start(context, internetMode) }, Modifier.fillMaxWidth(), enabled = state !is PreparedApk.State.Working)
        } else {
            Text(tr("Potrzebny jest internet zawsze włączony."), style = Hop.t.bodyS, color = c.inkSecondary)
            TextAction(tr("Ustawienia internetu"), onOpenInternet)
        }
        Spacer(Modifier.height(Space.s16))
        // false omits the QR, since this pane already has a primary action.
        Website(false)
    }
}

/** The download page and its QR while the server runs; keeps the screen on. */
@Composable
private fun ServingPane(s: AppShare.State.Serving) {
    val c = Hop.c
    val view = LocalView.current
    // The flag is set on this view. The effect's dispose step, ServingPaneDisposable, runs when
    // this pane leaves composition, for example after serving stops.
    DisposableEffect(view) {
        view.keepScreenOn = true
        ServingPaneDisposable(view)
    }
    // The pick is saveable, so the chosen step survives rotation. Null leaves the choice of step
    // to ShareFlow.view.
    var picked by rememberSaveable { mutableStateOf<WifiStep?>(null) }
    // The view for the serving phase yields the step to show and the number of steps. It depends
    // on whether a Wi‑Fi QR exists and on the user's pick.
    val shown = ShareFlow.view(ShareFlow.Phase.SERVING, s.wifiQr != null, picked) as ShareView.Serving
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks now once a second to drive the countdown and bar. Keying by deadline restarts the loop
    // for a new deadline, and the loop is cancelled at its delay when the pane leaves composition.
    LaunchedEffect(s.deadline) {
        while (true) { now = System.currentTimeMillis(); delay(1000) }
    }
    val left = ShareFlow.secondsLeft(s.deadline, now)
    // seen starts at the count when the pane appears. As the live count changes,
    // ShareFlow.celebrate compares the two. For example, downloads going 2→3 gives celebrate(2, 3)
    // until the delay sets seen to 3. A further change within those 3 s restarts the delay.
    var seen by remember { mutableIntStateOf(s.downloads) }
    val celebrate = ShareFlow.celebrate(seen, s.downloads)
    LaunchedEffect(s.downloads) { delay(3000); seen = s.downloads }

    Column(Modifier.padding(horizontal = Space.margin), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            when {
                // The NETWORK step is the first of two. A LINK step counts as step two only when
                // steps is 2. With a single step, the heading just asks for a scan.
                shown.step == WifiStep.NETWORK -> tr("Krok 1 z 2: połącz się z siecią")
                shown.steps == 2 -> tr("Krok 2 z 2: otwórz stronę")
                else -> tr("Zeskanuj kod aparatem")
            },
            style = Hop.t.titleS, color = c.inkPrimary, modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(Space.s12))
        when (shown.step) {
            WifiStep.NETWORK -> {
                QrCode(s.wifiQr ?: "", Modifier.size(240.dp), tr("Kod QR sieci Wi‑Fi"))
                Spacer(Modifier.height(Space.s12))
                s.ssid?.let { Text(tr("Sieć: {0}", it), style = Hop.t.dataMono, color = c.inkPrimary) }
                s.passphrase?.let { Text(tr("Hasło: {0}", it), style = Hop.t.dataMono, color = c.inkPrimary) }
                Spacer(Modifier.height(Space.s12))
                // The result is stored in the saveable pick, so the next composition asks
                // ShareFlow.view again with it.
                PrimaryButton(tr("Dalej"), { picked = ShareFlow.next(WifiStep.NETWORK) }, Modifier.fillMaxWidth())
            }
            WifiStep.LINK -> {
                QrCode(s.url, Modifier.size(240.dp), tr("Kod QR strony pobierania"))
                Spacer(Modifier.height(Space.s12))
                Text(s.url, style = Hop.t.dataMono, color = c.inkPrimary)
                // Going back to the network is only offered when the flow has two steps.
                if (shown.steps == 2) {
                    TextAction(tr("Wróć do sieci"), { picked = ShareFlow.back(WifiStep.LINK, true) })
                }
            }
        }
        Spacer(Modifier.height(Space.s16))
        // Remaining time of the 15-minute window.
        Box(Modifier.fillMaxWidth().height(3.dp).background(c.lineHair)) {
            // The inner bar's width is the fraction of time left, drawn over the full-width track.
            Box(Modifier.fillMaxWidth(ShareFlow.fractionLeft(s.deadline, now)).height(3.dp).background(c.blue))
        }
        Text(
            tr("Zostało {0}", ShareFlow.countdown(left)), style = Hop.t.labelS, color = c.inkSecondary,
            modifier = Modifier.semantics { contentDescription = tr("Zostało {0} min", ShareFlow.minutesLeft(left)) },
        )
        Spacer(Modifier.height(Space.s8))
        Text(
            tr("Pobrania: {0}", s.downloads) + if (s.active > 0) " · " + tr("w toku: {0}", s.active) else "",
            style = Hop.t.bodyStrong, color = if (celebrate) c.ack else c.inkPrimary,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        Spacer(Modifier.height(Space.s16))
        // Once AppShare.state leaves Serving, the screen drops this pane and its effects are
        // disposed.
        SecondaryButton(tr("Zakończ udostępnianie"), { AppShare.stop() }, Modifier.fillMaxWidth())
    }
}

/** The website as the other way to get HOP; with [qr] also as a QR code. */
@Composable
internal fun ColumnScope.Website(qr: Boolean) {
    val c = Hop.c
    val context = LocalContext.current
    Text(tr("HOP pobierzesz też ze strony:"), style = Hop.t.bodyS, color = c.inkSecondary)
    Text(
        ShareText.WEBSITE, style = Hop.t.bodyStrong, color = c.blue,
        modifier = Modifier.clickable {
            // runCatching swallows a failed start, for example when no app can open the link, so
            // the tap does nothing.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ShareText.WEBSITE))) }
        },
    )
    if (qr) {
        Spacer(Modifier.height(Space.s12))
        // The ColumnScope receiver is what allows align to center the QR in the caller's column.
        QrCode(ShareText.WEBSITE, Modifier.size(200.dp).align(Alignment.CenterHorizontally), tr("Kod QR strony HOP"))
    }
}

/**
 * A when expression must be exhaustive, so every Problem has a message. Adding a new value won't
 * compile until it gets one here.
 */
private fun shareProblemText(p: AppShare.Problem): String = when (p) {
    AppShare.Problem.PERMISSION -> tr("Bez zgody na urządzenia Wi‑Fi w pobliżu nie włączę hotspotu.")
    AppShare.Problem.HOTSPOT -> tr("Nie udało się włączyć hotspotu. Spróbuj przez wspólną sieć Wi‑Fi.")
    AppShare.Problem.NO_WIFI -> tr("Ten telefon nie jest połączony z siecią Wi‑Fi.")
    AppShare.Problem.PORT -> tr("Nie udało się uruchomić serwera.")
    AppShare.Problem.FILE -> tr("Nie mogę odczytać pliku instalacyjnego HOP.")
}

/** Copies the APK for the share sheet off the main thread, then opens the sheet. */
internal fun apkChoiceSendFile(
    scope: CoroutineScope,
    preparing: MutableState<Boolean>,
    sendFailed: MutableState<Boolean>,
    context: Context,
    apk: InstalledApk,
) {
    // A tap during a copy is ignored, so only one copy runs at a time.
    if (preparing.value) return
    preparing.value = true
    sendFailed.value = false
    scope.launch {
        // The copy runs on the IO dispatcher. A null intent means the copy couldn't be made. The
        // coroutine runs in the screen's scope, so leaving the screen cancels it.
        val intent = withContext(Dispatchers.IO) { apkChoiceSendIntent(context, apk) }
        // Reset before opening the sheet, so the subtitle clears whether or not the start
        // succeeds.
        preparing.value = false
        // Both a missing intent and a failed activity start end as the same file error.
        if (intent == null || runCatching { context.startActivity(intent) }.isFailure) sendFailed.value = true
    }
}

/** Starts the hotspot share, asking for the Wi‑Fi permission first when it is missing. */
internal fun apkChoiceStartHotspot(
    context: Context,
    apk: InstalledApk,
    ask: ManagedActivityResultLauncher<String, Boolean>,
    sendFailed: MutableState<Boolean>,
) {
    sendFailed.value = false
    // Without the permission, only the request is launched. Its callback at the screen starts the
    // hotspot whatever the answer, so a refusal is reported through AppShare.
    if (HotspotPermission.granted(context)) AppShare.start(context, apk, AppShare.Via.HOTSPOT)
    else ask.launch(HotspotPermission.needed())
}
