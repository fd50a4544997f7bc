package app.hop.android.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.PairProblem
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.QrScanner
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.partnerDate
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import app.hop.core.partner.PairCodes

/** Walks the user through pairing this phone with a partner account. */
@Composable
private fun PairingFlow(state: HopUiState, controller: HopController, onBack: (() -> Unit)?, canPairLater: Boolean) {
    val c = Hop.c
    val context = LocalContext.current
    var step by rememberSaveable { mutableStateOf(PairStep.INTRO) }
    // Trimmed to 40 characters to match the device-name field's max = 40. Build.MODEL can be null,
    // hence orEmpty.
    var deviceName by rememberSaveable { mutableStateOf(Build.MODEL.orEmpty().take(40)) }
    var code by rememberSaveable { mutableStateOf("") }
    // problem and error use plain remember, so they reset when the activity is recreated. step,
    // deviceName and code are saved and survive.
    var problem by remember { mutableStateOf<PairProblem?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Read once when first composed. After that it changes only through the launcher result, so a
    // permission granted in system settings is not picked up here.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Set when the camera permission request has been refused.
    var permissionDenied by remember { mutableStateOf(false) }
    // A refusal sets permissionDenied, which switches the "Ustawienia" button from asking again to
    // opening the app's system settings. Once the permission is refused, Android may deny later
    // requests without showing a dialog.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        if (!granted) permissionDenied = true
    }

    // Sends a scanned or typed pairing code together with the device name.
    fun connect(text: String) {
        // Clear the last problem first, so a stale inline error or sheet does not linger while the
        // request runs.
        problem = null
        step = PairStep.CONNECTING
        // A null result means success. WRONG goes back to the code step, where it is shown inline
        // under the field. Any other problem returns to INTRO, where the sheet at the bottom of
        // this function shows it.
        controller.partnerPair(text, deviceName) { result ->
            problem = result
            step = when (result) {
                null -> PairStep.SUCCESS
                PairProblem.WRONG -> PairStep.CODE
                else -> PairStep.INTRO
            }
        }
    }

    // Leave once the account is paired, except while connecting or while the success step is shown.
    val partnerState = state.partnerAccount
    // Keyed on the pairing state, but the body reads the current account. It also fires on first
    // composition, so opening this screen for an account that is already paired leaves at once.
    // CONNECTING and SUCCESS are skipped so the result screen stays until "Dalej" is tapped.
    LaunchedEffect(partnerState?.state) {
        val account = state.partnerAccount
        if (account != null && account.paired &&
            step != PairStep.CONNECTING && step != PairStep.SUCCESS
        ) {
            // onBack is optional; when it is null, nothing happens and the flow stays on screen.
            onBack?.invoke()
        }
    }

    // imePadding keeps the fields and buttons above the on-screen keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (step) {
            PairStep.INTRO -> {
                // "Później" row when pairing may be put off, otherwise a plain back header.
                if (canPairLater) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = Space.margin, top = 8.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "HOP Partner",
                            color = c.inkPrimary,
                            style = Hop.t.titleS,
                            modifier = Modifier.weight(1f),
                        )
                        // Records the postponement before leaving, rather than just navigating
                        // back.
                        TextAction(
                            tr("Później"),
                            { controller.partnerPairLater(); onBack?.invoke() },
                            color = c.inkSecondary,
                        )
                    }
                } else {
                    BackHeader(onBack = { onBack?.invoke() }) {
                        Text(tr("Konto partnera"), color = c.inkPrimary, style = Hop.t.titleS)
                    }
                }
                // weight(1f) makes only the body scroll, while the header row above stays fixed.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Space.margin),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(Space.s12))
                    // Marked as a heading so screen readers can jump to it.
                    Text(tr("Konto partnera"), color = c.inkPrimary, style = Hop.t.titleL, modifier = Modifier.semantics { heading() })
                    Spacer(Modifier.height(4.dp))
                    Text(
                        tr("Połącz ten telefon z kontem firmy."),
                        color = c.inkSecondary,
                        style = Hop.t.body,
                    )
                    Spacer(Modifier.height(Space.s20))

                    Step(1, tr("Na komputerze zaloguj się w panelu partnera: partner.hop-app.eu"))
                    Step(2, tr("Wybierz Urządzenia → Dodaj urządzenie."))
                    Step(3, tr("Zeskanuj kod QR albo wpisz 10-znakowy kod. Kod działa raz, przez 10 minut."))

                    Spacer(Modifier.height(Space.s16))
                    Field(
                        tr("Nazwa urządzenia (widzisz ją w panelu)"),
                        deviceName,
                        max = 40,
                    ) { deviceName = it }

                    Spacer(Modifier.height(Space.s20))
                    PrimaryButton(
                        tr("Zeskanuj kod QR"),
                        {
                            // Clear any earlier "not a pairing code" message so it is not shown
                            // again on a fresh scan.
                            error = null
                            step = PairStep.SCAN
                            // The step switches to SCAN before the request, so the no-camera
                            // fallback is visible until the dialog returns a result.
                            if (!cameraGranted) launcher.launch(Manifest.permission.CAMERA)
                        },
                        Modifier.fillMaxWidth(),
                        icon = G.SCAN,
                    )
                    Spacer(Modifier.height(Space.s8))
                    SecondaryButton(tr("Wpisz kod"), { step = PairStep.CODE }, Modifier.fillMaxWidth())

                    Spacer(Modifier.height(Space.s20))
                    Hairline()
                    Spacer(Modifier.height(Space.s12))
                    Row(verticalAlignment = Alignment.Top) {
                        Glyph(G.INFO, color = c.inkSecondary, size = 18.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            tr("Do parowania i raz na dobę do odnowienia certyfikatu ten telefon łączy się z partner.hop-app.eu — także gdy internet w HOP jest wyłączony. Wysyłany jest tylko klucz tego telefonu, nigdy wiadomości."),
                            color = c.inkSecondary,
                            style = Hop.t.bodyS,
                        )
                    }
                    Spacer(Modifier.height(Space.s24))
                }
            }

            PairStep.CODE -> {
                // Going back clears the problem, so a WRONG error is not shown again when the code
                // step is reopened.
                BackHeader(onBack = { step = PairStep.INTRO; problem = null }) {
                    Text(tr("Wpisz kod"), color = c.inkPrimary, style = Hop.t.titleS)
                }
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Space.margin),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(Space.s16))
                    // Editing the code clears a WRONG problem, so the inline error disappears as
                    // soon as the user changes the input.
                    PairCodeField(
                        code = code,
                        isWrong = problem == PairProblem.WRONG,
                        onValueChange = { code = it; if (problem == PairProblem.WRONG) problem = null },
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(tr("10 znaków, np. K7QM4-RTX9P"), color = c.inkSecondary, style = Hop.t.bodyS)

                    // A wrong code is reported inline, under the field.
                    if (problem == PairProblem.WRONG) {
                        Spacer(Modifier.height(Space.s12))
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Assertive },
                        ) {
                            Glyph(G.WARNING, color = c.redText, size = 16.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(PairProblem.WRONG.message, color = c.redText, style = Hop.t.bodyS)
                        }
                    }

                    Spacer(Modifier.height(Space.s20))
                    // Enabled only at exactly 10 characters, the code length stated in the hint
                    // above.
                    PrimaryButton(
                        tr("Połącz"),
                        { connect(code) },
                        Modifier.fillMaxWidth(),
                        enabled = code.length == 10,
                    )
                }
            }

            PairStep.SCAN -> {
                BackHeader(onBack = { step = PairStep.INTRO }) {
                    Text(tr("Zeskanuj kod QR"), color = c.inkPrimary, style = Hop.t.titleS)
                }
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = Space.margin),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        tr("Zeskanuj kod z panelu partnera"),
                        color = c.inkSecondary,
                        style = Hop.t.body,
                    )
                    Spacer(Modifier.height(Space.s12))
                    // Square camera area.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(Radius.s))
                            .background(c.bgVoid),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (cameraGranted) {
                            // Both checks must pass: the prefix (any letter case) and a successful
                            // PairCodes.parse. The whole scanned text, not a parsed code, is sent
                            // to connect.
                            QrScanner(
                                onDecoded = { text ->
                                    // Only HOP Partner pairing codes are accepted.
                                    val isPairQr = text.startsWith("hop-partner:pair?c=", ignoreCase = true) &&
                                        PairCodes.parse(text) != null
                                    if (isPairQr) connect(text) else error = tr("To nie jest kod parowania HOP Partner.")
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // Without the camera: type the code or allow the camera in the settings.
                            Column(
                                Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    tr("Brak dostępu do aparatu. Wpisz kod ręcznie albo pozwól na aparat w ustawieniach."),
                                    color = c.inkSecondary,
                                    style = Hop.t.body,
                                )
                                Spacer(Modifier.height(Space.s12))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    SecondaryButton(tr("Wpisz kod"), { step = PairStep.CODE })
                                    SecondaryButton(
                                        tr("Ustawienia"),
                                        {
                                            // After a refusal, open this app's details page in
                                            // system settings. Before any refusal, show the system
                                            // permission dialog again.
                                            if (permissionDenied) {
                                                context.startActivity(
                                                    Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.fromParts("package", context.packageName, null),
                                                    ),
                                                )
                                            } else {
                                                launcher.launch(Manifest.permission.CAMERA)
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                    error?.let {
                        Spacer(Modifier.height(Space.s8))
                        // Polite live region: the scan error is read out once current speech
                        // finishes.
                        Text(
                            it,
                            color = c.redText,
                            style = Hop.t.bodyStrong,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                    Spacer(Modifier.height(Space.s12))
                    TextAction(tr("Wpisz kod"), { step = PairStep.CODE }, color = c.inkSecondary, style = Hop.t.body)
                }
            }

            PairStep.CONNECTING -> {
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Dashed ring shown while the pairing request runs.
                    val partnerColor = c.partner
                    Box(
                        Modifier
                            .size(56.dp)
                            .drawBehind {
                                // The radius is reduced by the stroke width so the stroke, centred
                                // on the radius, stays inside the box. For the 56 dp box: radius
                                // 28 − 2 = 26 dp, so the stroke spans 25–27 dp. Dash and gap
                                // lengths are in pixels, not dp.
                                drawCircle(
                                    color = partnerColor,
                                    radius = (size.minDimension / 2f) - 2.dp.toPx(),
                                    style = Stroke(
                                        width = 2.dp.toPx(),
                                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
                                    ),
                                )
                            },
                    )
                    Spacer(Modifier.height(Space.s16))
                    // Announced politely so screen-reader users know the request is running.
                    Text(
                        tr("Łączę z kontem partnera…"),
                        color = c.inkPrimary,
                        style = Hop.t.bodyStrong,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
            }

            PairStep.SUCCESS -> {
                // The account may not yet be present in state when SUCCESS is shown. The name then
                // falls back to selfName, and the certificate line is left out.
                val partnerAccount = state.partnerAccount
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Space.margin),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(Space.s32))
                    // Heading announced through a polite live region.
                    Text(
                        tr("Gotowe — ten telefon to partner"),
                        color = c.inkPrimary,
                        style = Hop.t.titleL,
                        modifier = Modifier.semantics { heading(); liveRegion = LiveRegionMode.Polite },
                    )
                    Spacer(Modifier.height(Space.s12))
                    Text(tr("Użytkownicy HOP zobaczą Cię tak:"), color = c.inkSecondary, style = Hop.t.body)
                    Spacer(Modifier.height(Space.s12))
                    PartnerHeaderPreview(
                        name = partnerAccount?.displayName ?: state.selfName,
                        logoHash = state.selfPartner?.logoHash,
                    )
                    Spacer(Modifier.height(Space.s12))
                    // Shown only when the account carries an expiry time.
                    partnerAccount?.expiresAtMs?.let { exp ->
                        Text(
                            tr("Certyfikat ważny do {0}. Odnawia się sam raz na dobę.", partnerDate(exp)),
                            color = c.inkSecondary,
                            style = Hop.t.body,
                        )
                    }
                }
                // Placed outside the scrolling column so "Dalej" stays pinned at the bottom.
                PrimaryButton(
                    tr("Dalej"),
                    { onBack?.invoke() },
                    Modifier.padding(Space.margin).fillMaxWidth(),
                )
            }
        }
    }

    // Problems other than a wrong code are shown in a sheet on the intro step.
    val problemNow = problem?.takeIf { it != PairProblem.WRONG && step == PairStep.INTRO }
    if (problemNow != null) {
        // Closing the sheet clears the problem. Otherwise it would reappear on every recomposition
        // while on INTRO.
        HopSheet(onClose = { problem = null }) {
            Column {
                Text(problemNow.message, color = c.inkPrimary, style = Hop.t.body)
                Spacer(Modifier.height(Space.s16))
                // Retrying uses the typed code, even when the failed attempt came from a scanned
                // QR. The button is enabled only when that code has exactly 10 characters.
                PrimaryButton(
                    tr("Połącz"),
                    { connect(code) },
                    Modifier.fillMaxWidth(),
                    enabled = code.length == 10,
                )
            }
        }
    }
}
