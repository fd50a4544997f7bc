/*
 * Renders the partner-account screen: a coloured status strip that sums up the partner
 * certificate, a step-by-step flow that pairs the phone from scanned QR text or a typed code, and
 * a detail view for a phone that is already paired. PartnerAccountScreen reads
 * HopUiState.partnerAccount and picks either the pairing flow or the paired view. Every action
 * goes back through HopController (pairPartner, partnerPairLater, renewPartnerNow, unpairPartner),
 * and the results come back as callbacks or as a new state. In the pairing flow a single step
 * value decides which panel is drawn: connect moves it to CONNECTING, and the pairPartner callback
 * moves it on to SUCCESS, CODE or INTRO. A PairProblem value then decides whether an error shows
 * inline under the code field or in a sheet. The helpers near the end do the same jobs on
 * MutableState holders that the caller passes in, instead of on local Compose variables.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.i18n.trp
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.partner.PartnerAccountUi
import app.hop.android.partner.PartnerStrip
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.partnerShortDate
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import app.hop.android.partner.PairProblem
import app.hop.android.ui.components.BackHeader
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.QrScanner
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.components.partnerDate
import app.hop.core.partner.PairCodes
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import android.content.ClipData
import android.content.ClipboardManager
import app.hop.android.partner.PairStep
import app.hop.android.ui.theme.HopColors
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import app.hop.android.partner.PairCodeInput
import app.hop.android.ui.components.ChipSize
import app.hop.android.ui.components.PartnerAvatar
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.components.partnerDateTime
import androidx.compose.ui.platform.LocalDensity

/**
 * The colour + copy of the status strip in one place, so an expiring certificate (amber)
 * and a revoked, removed or suspended account (red) do not look like the same thing.
 */
@Composable
fun PartnerStatusStrip(
    account: PartnerAccountUi,
    nowMs: Long,
    onOpen: () -> Unit,
) {
    val c = Hop.c
    // nowMs is passed in rather than read here, so the strip follows the clock the caller
    // supplies. PairedAccount passes state.nowSec converted to milliseconds.
    val s = PartnerStrip.of(account, nowMs)
    // One shape is used for both clip and border, so the outline follows the clipped corners
    // exactly.
    val shape = RoundedCornerShape(Radius.xs)

    // bg, border and fg are declared without values and assigned exactly once in each branch of
    // the exhaustive when below. The compiler rejects any path that leaves one unset, so adding a
    // PartnerStrip value forces a choice for all three.
    val bg: Color
    // A null border means no outline is drawn; the modifier chain checks for null before calling
    // border.
    val border: Color?
    val fg: Color
    when (s) {
        PartnerStrip.OK -> {
            bg = c.partnerDim
            border = null
            fg = c.inkPrimary
        }
        PartnerStrip.EXPIRING -> {
            bg = c.amberDim
            border = c.amber
            fg = c.inkPrimary
        }
        // EXPIRED shares EXPIRING's background and outline but also turns the text amber, which is
        // the one visual step between a certificate about to lapse and one that has lapsed.
        PartnerStrip.EXPIRED -> {
            bg = c.amberDim
            border = c.amber
            fg = c.amber
        }
        // REVOKED, REMOVED and SUSPENDED share identical colours; only the text and the trailing
        // element below tell them apart.
        PartnerStrip.REVOKED,
        PartnerStrip.REMOVED,
        PartnerStrip.SUSPENDED -> {
            bg = c.surface1
            border = c.redText
            fg = c.redText
        }
        PartnerStrip.UNPAIRED -> {
            bg = c.surface2
            border = null
            fg = c.inkSecondary
        }
    }

    val text = when (s) {
        // A missing display name or expiry date becomes an empty string rather than null, so the
        // template still renders, just with a gap.
        PartnerStrip.OK -> tr(
            "Zweryfikowany partner: {0} · ważny do {1}",
            account.displayName ?: "",
            account.expiresAtMs?.let { partnerShortDate(it) } ?: "",
        )
        PartnerStrip.EXPIRING -> {
            // daysLeft supplies the count d. The {0} argument is d followed by the word form that
            // trp picks for d from the three pipe-separated forms.
            val d = PartnerStrip.daysLeft(account, nowMs)
            tr("Certyfikat wygasa za {0} — połącz telefon z internetem", "$d ${trp(d, "dzień|dni|dni")}")
        }
        PartnerStrip.EXPIRED -> tr(
            "Certyfikat wygasł — użytkownicy nie widzą znaczka. Połącz z internetem.",
        )
        PartnerStrip.REVOKED -> tr(
            "Northwind odwołało weryfikację tego telefonu — użytkownicy nie widzą znaczka. Napisz do support@helpdesk.example.",
        )
        PartnerStrip.REMOVED -> tr("To urządzenie odłączono od konta partnera.")
        PartnerStrip.SUSPENDED -> tr("Konto partnera zawieszone. Napisz do support@helpdesk.example.")
        PartnerStrip.UNPAIRED -> tr("Telefon niesparowany — nie widać Cię jako partnera.")
    }
    // EXPIRED takes the warning glyph along with the red-state group, even though its colours
    // follow EXPIRING.
    val glyph = when (s) {
        PartnerStrip.OK -> G.PARTNER
        PartnerStrip.EXPIRING -> G.TIMER
        PartnerStrip.REVOKED, PartnerStrip.REMOVED, PartnerStrip.EXPIRED, PartnerStrip.SUSPENDED ->
            G.WARNING
        PartnerStrip.UNPAIRED -> G.MESH_NOBODY
    }

    // Modifier order matters here. The first padding is the outer margin and sits outside the
    // clipped, coloured and clickable area, so taps on the margin do nothing. The last padding is
    // inner spacing inside the coloured area.
    val stripModifier = Modifier
        .padding(horizontal = Space.margin, vertical = 6.dp)
        .fillMaxWidth()
        .heightIn(min = 40.dp)
        .clip(shape)
        .background(bg)
        .let { if (border != null) it.border(1.dp, border, shape) else it }
        .clickable(role = Role.Button, onClick = onOpen)
        .clearAndSetSemantics {
            contentDescription = tr("Konto partnera: {0}", text)
            this.role = Role.Button
            liveRegion = LiveRegionMode.Polite
        }
        .padding(horizontal = 12.dp, vertical = 8.dp)

    Row(
        modifier = stripModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The glyph uses the partner accent only in the OK state; every other state tints it like
        // the text.
        Glyph(
            glyph,
            tint = if (s == PartnerStrip.OK) c.partner else fg,
            size = 18.dp,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f lets the text take the width left over after the glyph and the trailing
        // element. Text longer than three lines is cut with an ellipsis.
        Text(
            text,
            style = Hop.t.bodyS.copy(
                fontWeight = if (s == PartnerStrip.UNPAIRED) FontWeight.Normal else FontWeight.SemiBold,
            ),
            color = fg,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        // The trailing element is nothing for REVOKED and SUSPENDED, a blue pairing label for
        // REMOVED and UNPAIRED, and, through else, a chevron for OK, EXPIRING and EXPIRED.
        when (s) {
            PartnerStrip.REVOKED, PartnerStrip.SUSPENDED -> {}
            PartnerStrip.REMOVED, PartnerStrip.UNPAIRED ->
                Text(
                    tr("Sparuj"),
                    style = Hop.t.label.copy(fontWeight = FontWeight.SemiBold),
                    color = c.blue,
                )
            else ->
                Glyph(G.CHEVRON, tint = c.inkSecondary, size = 16.dp)
        }
    }
}

/**
 * Entry point. UNPAIRED and REMOVED accounts go to PairingFlow and every other account state goes
 * to PairedAccount. onOpen is handed on as the back action, and showHint becomes the flag that
 * offers to put pairing off.
 */
@Composable
fun PartnerAccountScreen(
    state: HopUiState,
    controller: HopController,
    onOpen: (() -> Unit)?,
    showHint: Boolean = false,
) {
    // With no partner account nothing is drawn. The return comes before rememberSaveable, so no
    // flow choice is stored until an account exists.
    val ui = state.partnerAccount ?: return
    // Chosen once when the screen opens and kept across recompositions, so a later change
    // of the account state does not switch between the two flows.
    val inPairingFlow = rememberSaveable {
        ui.state == PartnerAccountUi.State.UNPAIRED || ui.state == PartnerAccountUi.State.REMOVED
    }
    // The two flows get different arguments: only PairingFlow receives showHint, and only
    // PairedAccount receives the already unwrapped account.
    if (inPairingFlow) PairingFlow(state, controller, onOpen, showHint)
    else PairedAccount(state, ui, controller, onOpen)
}

/** Walks the user through pairing this phone with a partner account. */
@Composable
private fun PairingFlow(state: HopUiState, controller: HopController, onBack: (() -> Unit)?, canPairLater: Boolean) {
    val c = Hop.c
    val context = LocalContext.current
    // step, deviceName and code use rememberSaveable, so they survive activity recreation.
    // problem, error and the camera flags use remember and start again from their initial values
    // after recreation.
    var step by rememberSaveable { mutableStateOf(PairStep.INTRO) }
    // The default device name is the system model string cut to 40 characters, which matches the
    // 40-character limit passed to the name field below; a 45-character model name keeps its first
    // 40.
    var deviceName by rememberSaveable { mutableStateOf(Build.MODEL.orEmpty().take(40)) }
    var code by rememberSaveable { mutableStateOf("") }
    var problem by remember { mutableStateOf<PairProblem?>(null) }
    // error holds only the message for a rejected scan, while problem holds the outcome of a
    // pairing request; the two are shown in different places.
    var error by remember { mutableStateOf<String?>(null) }
    // The initial value comes from checking the camera permission once, when this state is first
    // created; after that only the launcher result changes it.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Set when the camera permission request has been refused.
    var permissionDenied by remember { mutableStateOf(false) }
    // The launcher result is the only place that sets permissionDenied, and nothing here clears
    // it. After one refusal, the Settings button opens the app's system page instead of asking
    // again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        if (!granted) permissionDenied = true
    }

    // Sends a scanned or typed pairing code together with the device name.
    fun connect(text: String) {
        // The old problem is cleared and the step switched to CONNECTING before the request
        // starts. This makes the inline error and the problem sheet disappear, and the dashed ring
        // shows while pairPartner runs.
        problem = null
        step = PairStep.CONNECTING
        controller.pairPartner(text, deviceName) { result ->
            problem = result
            // A null result means success. WRONG goes back to the code step, where the error
            // appears under the field. Any other problem goes back to INTRO, where the problem
            // sheet below picks it up.
            step = when (result) {
                null -> PairStep.SUCCESS
                PairProblem.WRONG -> PairStep.CODE
                else -> PairStep.INTRO
            }
        }
    }

    // Leave once the account is paired, except while connecting or while the success step is shown.
    val partnerState = state.partnerAccount
    // The effect is keyed on the account state, so it runs on first composition and again each
    // time that state changes. It reads step at that moment, which keeps the user on the
    // connecting or success panel when their own pairing turns the account to paired.
    LaunchedEffect(partnerState?.state) {
        val account = state.partnerAccount
        if (account != null && account.paired &&
            step != PairStep.CONNECTING && step != PairStep.SUCCESS
        ) {
            onBack?.invoke()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Exactly one panel is drawn per step. Each scrolling panel uses weight 1f, so the header
        // above it or a button below it stays fixed.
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
                        // Putting pairing off first tells the controller and then leaves the
                        // screen through onBack.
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
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Space.margin),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(Space.s12))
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
                    // The trailing lambda stores every edit of the name. Field receives the same
                    // 40-character limit used for the default taken from the model name.
                    Field(
                        tr("Nazwa urządzenia (widzisz ją w panelu)"),
                        deviceName,
                        maxLength = 40,
                    ) { deviceName = it }

                    Spacer(Modifier.height(Space.s20))
                    // The scan notice is cleared and the step set to SCAN before the permission
                    // prompt. That way the scan panel, with its no-camera fallback, is already
                    // showing when the dialog closes. If the camera is already allowed, no prompt
                    // appears.
                    PrimaryButton(
                        tr("Zeskanuj kod QR"),
                        {
                            error = null
                            step = PairStep.SCAN
                            if (!cameraGranted) launcher.launch(Manifest.permission.CAMERA)
                        },
                        Modifier.fillMaxWidth(),
                        icon = G.SCAN,
                    )
                    Spacer(Modifier.height(Space.s8))
                    // Typing a code skips the camera and never asks for the permission.
                    SecondaryButton(tr("Wpisz kod"), { step = PairStep.CODE }, Modifier.fillMaxWidth())

                    Spacer(Modifier.height(Space.s20))
                    Hairline()
                    Spacer(Modifier.height(Space.s12))
                    Row(verticalAlignment = Alignment.Top) {
                        Glyph(G.INFO, tint = c.inkSecondary, size = 18.dp)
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
                // Going back also drops the current problem, so a wrong-code message does not come
                // back on a later visit to this step.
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
                    // Only the WRONG problem marks the field in red. Editing the code clears that
                    // mark at once, before another attempt is made.
                    PairCodeField(
                        code = code,
                        error = problem == PairProblem.WRONG,
                        onChange = { code = it; if (problem == PairProblem.WRONG) problem = null },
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
                            Glyph(G.WARNING, tint = c.redText, size = 16.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(PairProblem.WRONG.message, color = c.redText, style = Hop.t.bodyS)
                        }
                    }

                    Spacer(Modifier.height(Space.s20))
                    // The button is enabled only when the cleaned code is exactly PairCodes.LENGTH
                    // characters long, so partial input never reaches connect from this button.
                    PrimaryButton(
                        tr("Połącz"),
                        { connect(code) },
                        Modifier.fillMaxWidth(),
                        enabled = code.length == PairCodes.LENGTH,
                    )
                }
            }

            // The scan panel draws no scrolling container; the square camera area and the texts
            // are laid out at a fixed size under the header.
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
                        // cameraGranted chooses between the live scanner and a fallback that
                        // offers manual entry and a settings button.
                        if (cameraGranted) {
                            QrScanner(
                                onResult = { text ->
                                    // Only HOP Partner pairing codes are accepted.
                                    val isPairQr = text.startsWith(PairCodes.QR_PREFIX, ignoreCase = true) &&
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
                                            // Before any refusal, this button asks for the
                                            // permission again. After a refusal, it opens this
                                            // app's system details page, addressed by a package
                                            // URI built from the package name.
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
                    // The error line appears only after a rejected scan. It is reset when the user
                    // starts scanning again from the intro panel.
                    error?.let {
                        Spacer(Modifier.height(Space.s8))
                        Text(
                            it,
                            color = c.redText,
                            style = Hop.t.bodyStrong,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                    Spacer(Modifier.height(Space.s12))
                    // A text link to the code step sits under the camera area in every case, not
                    // only when the camera is missing.
                    TextAction(tr("Wpisz kod"), { step = PairStep.CODE }, color = c.inkSecondary, style = Hop.t.body)
                }
            }

            // While connecting, no header or back action is drawn, so the user cannot leave this
            // panel from here until pairPartner reports back.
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
                                // The ring radius is half the 56 dp box minus 2 dp, which is 26
                                // dp. The 2 dp stroke is centred on that radius, so its outer edge
                                // reaches 27 dp and stays inside the box. The dash array
                                // alternates 8 px drawn and 6 px gap.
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
                    Text(
                        tr("Łączę z kontem partnera…"),
                        color = c.inkPrimary,
                        style = Hop.t.bodyStrong,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
            }

            PairStep.SUCCESS -> {
                // The account is read at composition time. If it has no display name, the preview
                // falls back to the user's own name; if it has no expiry, the certificate line is
                // left out.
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
                        displayName = partnerAccount?.displayName ?: state.selfName,
                        logoHash = state.selfPartner?.logoHash,
                    )
                    Spacer(Modifier.height(Space.s12))
                    partnerAccount?.expiresAtMs?.let { exp ->
                        Text(
                            tr("Certyfikat ważny do {0}. Odnawia się sam raz na dobę.", partnerDate(exp)),
                            color = c.inkSecondary,
                            style = Hop.t.body,
                        )
                    }
                }
                // The button sits outside the scrolling column, so it stays at the bottom while
                // the content above scrolls. It only calls onBack.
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
    // The sheet appears only on INTRO and never for WRONG, which connect sends to the code step
    // instead. Dismissing the sheet clears problem, which hides it.
    if (problemNow != null) {
        HopSheet(onDismiss = { problem = null }) {
            Column {
                Text(problemNow.message, color = c.inkPrimary, style = Hop.t.body)
                Spacer(Modifier.height(Space.s16))
                // Retrying from the sheet sends the held typed code again and is enabled only when
                // that code has full length. A failure that started from a scan leaves the held
                // code as it was before.
                PrimaryButton(
                    tr("Połącz"),
                    { connect(code) },
                    Modifier.fillMaxWidth(),
                    enabled = code.length == PairCodes.LENGTH,
                )
            }
        }
    }
}

/**
 * Connects a partner from the given text. [PairCodes.parse] takes the code out
 * of [raw]; text it cannot read shows the wrong-code problem and returns to the
 * code step. Otherwise the parsed code is sent with [channelCode] and the step
 * follows the outcome.
 */
private fun connectPartner(
    controller: HopController,
    problem: MutableState<PairProblem?>,
    step: MutableState<PairStep>,
    sharedCode: MutableState<String>,
    channelCode: MutableState<String>,
    raw: String,
) {
    // Only a code that parses is ever sent to the server.
    val parsed = PairCodes.parse(raw)
    // Unreadable text, including an empty string, is treated like a wrong code. The problem and
    // step are set without calling the controller, so the user lands on the code step with the
    // inline error.
    if (parsed == null) {
        problem.value = PairProblem.WRONG
        step.value = PairStep.CODE
        return
    }
    // A fresh attempt keeps the parsed code and clears any earlier failure.
    sharedCode.value = parsed
    problem.value = null
    step.value = PairStep.CONNECTING
    // The second argument to pairPartner is the value of channelCode, read when the call is made.
    // The callback writes the outcome back through the same problem and step holders.
    controller.pairPartner(parsed, channelCode.value) { result ->
        if (result == null) {
            step.value = PairStep.SUCCESS
        } else {
            // No channel came up — show the problem and drop back to where the
            // user can pick another method (or, for a bad code, try again).
            problem.value = result
            // WRONG goes back to CODE for another try; every other problem goes back to INTRO.
            step.value = if (result == PairProblem.WRONG) PairStep.CODE else PairStep.INTRO
        }
    }
}

/**
 * "Scan their code": open the in-app camera. Clear the notice first so a
 * previous one never carries over. If the camera is not yet allowed, ask for
 * the permission.
 */
private fun scanAndRequestCamera(
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    notice: MutableState<String?>,
    step: MutableState<PairStep>,
    granted: MutableState<Boolean>,
) {
    notice.value = null
    step.value = PairStep.SCAN
    if (!granted.value) launcher.launch(Manifest.permission.CAMERA)
}

/**
 * "Open Settings" on the camera-denied message: if the camera was denied for
 * good, send the user to this app's settings screen so they can re-enable it;
 * otherwise ask for the camera permission again.
 */
private fun onCameraSettingsClick(
    context: Context,
    deniedForever: MutableState<Boolean>,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Only the settings intent is wrapped in runCatching, so a device with no handler for that
    // action ignores the click instead of throwing. The permission-request path is not wrapped.
    if (deniedForever.value) {
        runCatching {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.packageName),
                ),
            )
        }
    } else {
        cameraLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Builds the problem panel: the message with an assertive live region, then one or two equally
 * weighted buttons chosen by PairProblem. Each retry button calls connectPartner with code.value,
 * which parses the code again, so an empty or partial code becomes WRONG on the code step instead
 * of a request.
 */
@Composable
private fun pairingProblemContent(
    colors: HopColors,
    problem: PairProblem,
    code: MutableState<String>,
    step: MutableState<PairStep>,
    context: Context,
    controller: HopController,
    message: MutableState<String>,
    problemState: MutableState<PairProblem?>,
) {
    Row(verticalAlignment = Alignment.Top) {
        Glyph(G.WARNING, colors.redText, size = 20.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            problem.message,
            style = Hop.t.body,
            color = colors.inkPrimary,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
        )
    }
    Spacer(Modifier.height(Space.s16))
    // Każdy przycisk bierze równy udział w szerokości.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // EXPIRED and USED empty the held code before switching to the code step, while REMOVED
        // and SERVER switch with the code kept. A new scan only clears the problem and changes the
        // step.
        when (problem) {
            PairProblem.EXPIRED, PairProblem.USED -> {
                SecondaryButton(tr("Wpisz kod"), {
                    problemState.value = null; code.value = ""; step.value = PairStep.CODE
                }, Modifier.weight(1f))
                PrimaryButton(tr("Zeskanuj nowy kod"), { problemState.value = null; step.value = PairStep.SCAN }, Modifier.weight(1f))
            }
            PairProblem.OFFLINE -> {
                // The label uses a non-breaking hyphen, so the line cannot wrap at that point.
                SecondaryButton(tr("Ustawienia Wi\u2011Fi"), { openWifiSettings(context) }, Modifier.weight(1f))
                PrimaryButton(tr("Spróbuj ponownie"), { connectPartner(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
            PairProblem.CLOCK -> {
                SecondaryButton(tr("Ustawienia daty"), { openDateSettings(context) }, Modifier.weight(1f))
                PrimaryButton(tr("Spróbuj ponownie"), { connectPartner(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
            PairProblem.SUSPENDED -> {
                // Copies a fixed support address to the clipboard as plain text through the system
                // ClipboardManager. The sheet stays open until Close is pressed.
                SecondaryButton(tr("Kopiuj adres"), {
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm.setPrimaryClip(ClipData.newPlainText("HOP", "pomoc@helpdesk.example"))
                }, Modifier.weight(1f))
                PrimaryButton(tr("Zamknij"), { problemState.value = null }, Modifier.weight(1f))
            }
            // ATTEMPTS offers only a new scan; there is no retry with the same code.
            PairProblem.ATTEMPTS -> {
                PrimaryButton(tr("Zeskanuj nowy kod"), { problemState.value = null; step.value = PairStep.SCAN }, Modifier.weight(1f))
            }
            PairProblem.REMOVED, PairProblem.SERVER -> {
                SecondaryButton(tr("Wpisz kod"), {
                    problemState.value = null; step.value = PairStep.CODE
                }, Modifier.weight(1f))
                PrimaryButton(tr("Spróbuj ponownie"), { connectPartner(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
            else -> {
                // Any other problem, WRONG included, gets only a retry button.
                PrimaryButton(tr("Spróbuj ponownie"), { connectPartner(controller, problemState, step, code, message, code.value) }, Modifier.weight(1f))
            }
        }
    }
}

/**
 * The RowScope receiver only limits where these helpers can be called. The intent starts inside
 * runCatching, so a device without that settings screen does not throw from the click.
 */
private fun RowScope.openWifiSettings(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
}

private fun RowScope.openDateSettings(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) }
}

/**
 * Draws a numbered instruction row: a 24 dp ring holding the number, then the label.
 * RoundedCornerShape(50) means a 50 percent corner, which turns the square box into a circle.
 */
@Composable
private fun Step(n: Int, label: String) {
    val c = Hop.c
    Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(50))
                .border(1.5.dp, c.lineStrong, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                n.toString(),
                color = c.inkPrimary,
                style = Hop.t.labelS.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(label, color = c.inkPrimary, style = Hop.t.body)
    }
}

// Labelled, bordered box holding a monospaced pair code input; the border
// turns red and thicker when the code is in error.
@Composable
private fun PairCodeField(
    code: String,
    error: Boolean,
    onChange: (String) -> Unit,
) {
    val c = Hop.c
    val shape = RoundedCornerShape(Radius.s)
    // The description is set on the text field itself, so screen readers hear the label and the
    // expected length. Every edit passes through PairCodeInput.clean before onChange, so the
    // caller only ever holds cleaned text. FiveFive changes only how that text is displayed.
    val a11yLabel = tr("Kod parowania, 10 znaków")
    Column {
        Text(tr("Kod parowania"), style = Hop.t.label, color = c.inkSecondary)
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.bgBase, shape)
                .border(
                    width = if (error) 2.dp else c.hairline,
                    color = if (error) c.redText else c.lineStrong,
                    shape = shape,
                )
                .padding(14.dp),
        ) {
            // Plain mono, cyan caret, ASCII keyboard with autocorrect off.
            BasicTextField(
                value = code,
                onValueChange = { onChange(PairCodeInput.clean(it)) },
                singleLine = true,
                textStyle = Hop.t.dataMono.copy(
                    color = c.inkPrimary,
                    fontSize = 22.sp,
                    letterSpacing = 2.sp,
                    lineHeight = 28.sp,
                ),
                cursorBrush = SolidColor(c.cyan),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                ),
                visualTransformation = FiveFive,
                modifier = Modifier.fillMaxWidth()
                    .semantics { contentDescription = a11yLabel },
            )
        }
    }
}

// Preview of the partner header: an avatar beside the partner name and a verified-partner chip.
@Composable
private fun PartnerHeaderPreview(displayName: String, logoHash: String?) {
    val c = Hop.c
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.s))
            .background(c.surface1)
            .border(1.dp, c.lineHair, RoundedCornerShape(Radius.s))
            .padding(12.dp),
    ) {
        // Both the avatar and the name come from displayName. The logo hash may be null, and
        // PartnerAvatar receives it as given.
        PartnerAvatar(name = displayName, hashHex = logoHash, size = 36.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(displayName, style = Hop.t.titleS, color = c.inkPrimary)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chip plus a cyan suffix shows the verified badge as it would appear next to
                // the name.
                PartnerChip(tr("Zweryfikowany partner"), ChipSize.M)
                Text(
                    text = " · " + tr("obok"),
                    style = Hop.t.labelS, color = c.cyan,
                )
            }
        }
    }
}

// ───────────────────────────────────────────────── sparowane ──

@Composable
private fun PairedAccount(
    state: HopUiState,
    ui: PartnerAccountUi,
    controller: HopController,
    onBack: (() -> Unit)?,
) {
    val c = Hop.c
    // state.nowSec is in seconds; multiplying by 1000 gives the milliseconds that PartnerStrip and
    // valid take. For example, 90 seconds becomes 90 000 ms.
    val nowMs = state.nowSec * 1000
    // strip decides whether the warning strip appears above the header (only when not OK) and
    // whether the expiry value turns amber.
    val strip = PartnerStrip.of(ui, nowMs)
    // The disconnect confirmation uses remember only, so it closes if the activity is recreated.
    var confirmDisconnect by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        BackHeader(onBack = { onBack?.invoke() }) {
            Text(
                tr("Konto partnera"), color = c.inkPrimary, style = Hop.t.titleS,
            )
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            if (strip != PartnerStrip.OK) {
                // On this screen the strip gets an empty tap handler, so tapping it does nothing.
                PartnerStatusStrip(ui, nowMs) {}
                Spacer(Modifier.height(Space.s8))
            }

            // Nagłówek konta.
            Row(
                Modifier
                    .padding(horizontal = Space.margin)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.s))
                    .background(c.partnerDim)
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PartnerAvatar(
                    name = ui.displayName ?: "",
                    hashHex = state.selfPartner?.logoHash,
                    size = 44.dp,
                )
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        ui.displayName ?: "", color = c.inkPrimary, style = Hop.t.titleS,
                    )
                    // The verified chip depends on ui.valid at the current time, separately from
                    // the strip state computed above.
                    if (ui.valid(nowMs)) {
                        PartnerChip(tr("Zweryfikowany partner"), ChipSize.M)
                    }
                    ui.legalName?.let {
                        Text(it, color = c.inkSecondary, style = Hop.t.bodyS)
                    }
                }
            }

            SectionLabel(
                tr("Certyfikat"),
                Modifier.padding(start = Space.margin, top = Space.s24, bottom = Space.s8),
            )

            // Pola certyfikatu i odnowienie.
            Column(
                Modifier.padding(horizontal = Space.margin),
            ) {
                // Each certificate row appears only when its value is non-null, and the key
                // fingerprint is shown in upper case.
                ui.expiresAtMs?.let {
                    KeyValue(
                        tr("Ważny do"), partnerDateTime(it), mono = true,
                        valueColor = if (strip == PartnerStrip.OK) c.inkPrimary else c.amber,
                    )
                }
                ui.lastRenewalMs?.let { KeyValue(tr("Ostatnie odnowienie"), partnerDateTime(it), mono = true) }
                ui.deviceName?.let { KeyValue(tr("Urządzenie"), it) }
                ui.keyFingerprint?.let { KeyValue(tr("Odcisk klucza"), it.uppercase(), mono = true) }

                Spacer(Modifier.height(Space.s12))
                // While ui.renewing is set, the label changes and clicks are ignored, so repeated
                // taps do not start a second renewal from here.
                SecondaryButton(
                    if (ui.renewing) tr("Odnawiam…") else tr("Odnów teraz"),
                    onClick = { if (!ui.renewing) controller.renewPartnerNow() },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The renewal problem string is embedded in an amber sentence, and it shows as
                // long as the state carries one.
                ui.renewProblem?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        tr("Nie udało się odnowić: {0}. Spróbujemy ponownie automatycznie.", it),
                        color = c.amber, style = Hop.t.bodyS,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    tr("Odnawia się sam raz na dobę, gdy jest internet — także gdy internet w HOP jest wyłączony. To telefon firmy."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
            }

            // Ogłoszenia internetowe aktywne teraz na koncie.
            Spacer(Modifier.height(Space.s16))
            Hairline()
            SectionLabel(
                tr("Ogłoszenia przez internet"),
                Modifier.padding(start = Space.margin, top = Space.s20, bottom = Space.s8),
            )
            Column(Modifier.padding(horizontal = Space.margin)) {
                Text(
                    tr("Tu widać ogłoszenia aktywne teraz. Te w moderacji i odrzucone sprawdzisz w panelu partnera."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
                Spacer(Modifier.height(Space.s8))
                // With no posts, only the empty-state message shows and the loop below draws
                // nothing.
                if (ui.posts.isEmpty()) {
                    Text(
                        tr("Nie masz teraz aktywnych ogłoszeń przez internet."),
                        color = c.inkSecondary, style = Hop.t.body,
                    )
                }
                for (post in ui.posts) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A post without a title falls back to its text, and either one is cut to
                        // a single line. Each row ends with a cyan dot and the post's end date.
                        Text(
                            post.title ?: post.text, color = c.inkPrimary, style = Hop.t.body,
                            modifier = Modifier.weight(1f), maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(c.cyan))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            tr("Aktywne do {0}", partnerShortDate(post.endsAtMs)),
                            color = c.inkSecondary, style = Hop.t.label,
                        )
                    }
                }
            }

            Spacer(Modifier.height(Space.s16))
            Hairline()
            SectionLabel(
                tr("Jak Cię widzą"),
                Modifier.padding(start = Space.margin, top = Space.s20, bottom = Space.s8),
            )
            Column(Modifier.padding(horizontal = Space.margin)) {
                Text(
                    tr("Nazwa z certyfikatu. Zmienisz ją w panelu partnera — zmiana wymaga akceptacji Appifi."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    tr("Ukrywanie przed obcymi jest wyłączone: partner zawsze pokazuje nazwę z certyfikatu."),
                    color = c.inkSecondary, style = Hop.t.bodyS,
                )
            }

            Spacer(Modifier.height(Space.s20))
            Hairline()
            // The red button only opens the confirmation sheet; the actual unpairing happens in
            // that sheet.
            SecondaryButton(
                tr("Odłącz ten telefon"),
                onClick = { confirmDisconnect = true },
                modifier = Modifier.padding(Space.margin).fillMaxWidth(),
                textColor = c.redText,
                borderColor = c.redText,
            )
            Spacer(Modifier.height(Space.s24))
        }
    }

    if (confirmDisconnect) {
        HopSheet(onDismiss = { confirmDisconnect = false }) {
            Text(
                tr("Odłączyć telefon od konta {0}?", ui.displayName ?: ""),
                color = c.inkPrimary, style = Hop.t.title,
            )
            Spacer(Modifier.height(Space.s8))
            Text(
                tr("Telefon przestanie pokazywać znaczek. Usuń go też w panelu (Urządzenia), aby odwołać jego certyfikat u wszystkich."),
                color = c.inkSecondary, style = Hop.t.body,
            )
            Spacer(Modifier.height(Space.s16))
            // Confirm closes the sheet, asks the controller to unpair and then leaves the screen,
            // in that order. Cancel only closes the sheet. CancelFirstButtons receives the red
            // colour for the destructive action.
            CancelFirstButtons(
                confirm = tr("Odłącz ten telefon"),
                onConfirm = { confirmDisconnect = false; controller.unpairPartner(); onBack?.invoke() },
                onCancel = { confirmDisconnect = false },
                destructiveColor = c.redText,
            )
        }
    }
}

/**
 * Read and write shorthands for a Boolean state holder, which unpairAndReset uses.
 */
private fun MutableState<Boolean>.get() = value
private fun MutableState<Boolean>.set(v: Boolean) { value = v }

/**
 * Follows the same order as the confirm action in PairedAccount: unpair, close the confirmation,
 * then call onDone if one is given.
 */
private fun unpairAndReset(controller: HopController, onDone: (() -> Unit)?, closeConfirm: MutableState<Boolean>) {
    controller.unpairPartner()
    closeConfirm.set(false)
    onDone?.invoke()
}

/**
 * Draws a label and value row for the certificate section; mono switches the value to the data
 * mono style.
 */
@Composable
private fun KeyValue(
    label: String,
    value: String,
    mono: Boolean = false,
    valueColor: Color = Hop.c.inkPrimary,
) {
    // At large font scales the label is stacked above the value instead of beside it.
    if (LocalDensity.current.fontScale > 1.3f) {
        Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            Text(label, color = Hop.c.inkSecondary, style = Hop.t.bodyS)
            Text(value, color = valueColor, style = if (mono) Hop.t.dataMono else Hop.t.body)
        }
    } else {
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
            // In the side-by-side layout the labels take a fixed 150 dp column, so the values line
            // up. A font scale of exactly 1.3 still uses this layout; only scales above it stack
            // the label.
            Text(label, color = Hop.c.inkSecondary, style = Hop.t.bodyS, modifier = Modifier.width(150.dp))
            Text(value, color = valueColor, style = if (mono) Hop.t.dataMono else Hop.t.body)
        }
    }
}

/**
 * These properties give named access to the value of MutableState holders, and each getter and
 * setter reads or writes value directly. code, accountName and preparedCode all extend
 * MutableState<String>, so on one holder all three read and write the same value.
 */
private var MutableState<PairStep>.step: PairStep
    get() = value
    set(v) { value = v }
private var MutableState<String>.code: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.accountName: String
    get() = value
    set(v) { value = v }
private var MutableState<PairProblem>.problem: PairProblem
    get() = value
    set(v) { value = v }
private var MutableState<String>.preparedCode: String
    get() = value
    set(v) { value = v }
