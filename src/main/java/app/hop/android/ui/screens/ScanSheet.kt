/*
 * Adds a contact from a camera-scanned QR code or a pasted code, and hands voice-room links to a
 * separate handler. scanOutcome parses and classifies the text locally. ScanPanel's local handle
 * function drops repeated input, diverts room links, runs scanOutcome and then passes the raw text
 * to onImport. The onImport callback ends the import and either shows an error, closes the panel,
 * or swaps the panel for the PastedContactAdded summary. All panel state lives in remembered vars,
 * so it resets whenever the panel leaves composition.
 */
package app.hop.android.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.model.ImportResult
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.QrScanner
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.ContactCode
import app.hop.core.model.SenderTrust
import app.hop.core.protocol.ProfileCard
import app.hop.core.voice.RoomLink

/** Opens a scanned or pasted voice-room link; null when voice rooms aren't available. */
val LocalRoomLinkHandler: ProvidableCompositionLocal<((String) -> Unit)?> = compositionLocalOf { null }

/** Parses a contact code; the user's own code is rejected as a problem. */
internal fun scanOutcome(text: String, selfKey: String, scanned: Boolean): ScanOutcome {
    // The origin follows the scanned flag, and parsing uses the shared lazily created crypto
    // instance.
    val result = ContactCode.parse(
        text,
        crypto,
        if (scanned) ContactCode.Origin.SCANNED_IN_PERSON else ContactCode.Origin.PASTED
    )
    if (result is ContactCode.Result.Ok) {
        // An empty selfKey skips the self check, so any valid code passes. The comparison is
        // between hex strings, so selfKey must use the same hex form as nodeId.hex().
        if (selfKey.isNotEmpty() && result.card.nodeId.hex() == selfKey) {
            return ScanOutcome.Problem(tr("To Twój własny kod. Zeskanuj kod osoby obok."))
        }
        // The boolean is true only for VERIFIED_IN_PERSON; every other trust level yields false.
        return ScanOutcome.Added(result.card, result.trust == SenderTrust.VERIFIED_IN_PERSON)
    }
    // Every non-Ok parse result is turned into a user message by codeProblem.
    return ScanOutcome.Problem(codeProblem(result))
}

/**
 * Inline flow for adding a contact by scanning its QR code or pasting the code.
 */
@Composable
fun ColumnScope.ScanPanel(
    state: HopUiState,
    onImport: (code: String, scanned: Boolean, onDone: (ImportResult) -> Unit) -> Unit,
    onWrite: (nodeId: String) -> Unit,
    onClose: () -> Unit
) {
    val c = Hop.c
    val context = LocalContext.current
    // The permission is checked once, on first composition, because remember has no key; later
    // changes arrive only through the launcher callback.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Writing the grant result into hasCameraPermission recomposes the window, so the scanner
    // replaces the permission prompt without reopening the panel.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted }
    var message by remember { mutableStateOf<String?>(null) }
    // Once this is set, the panel shows only the summary and handle ignores all further input.
    var pastedAddedCard by remember { mutableStateOf<ProfileCard?>(null) }
    var showPaste by remember { mutableStateOf(false) }
    var pastedCode by remember { mutableStateOf("") }
    // This is the last text handle accepted, so a scanner that reports the same code on many
    // frames triggers processing only once.
    var lastScanned by remember { mutableStateOf("") }
    // While true, an accepted code is being imported; any further code is
    // ignored until that settles.
    var importing by remember { mutableStateOf(false) }
    val roomLinkHandler = LocalRoomLinkHandler.current

    // Keyed on Unit, so the permission request fires once, when the panel first enters
    // composition.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    fun handle(text: String, scanned: Boolean) {
        if (pastedAddedCard != null) return
        // For example, if the scanner delivers code A twice, the second call returns here. A
        // different code B arriving during an import is also dropped, and lastScanned stays A.
        if (text == lastScanned || importing) return
        // This is set before parsing, so a bad code is not re-parsed on every frame. To retry the
        // same text, lastScanned must be cleared, as the paste button and a failed import do.
        lastScanned = text
        // A voice-room link is handed to the room link handler instead of being
        // treated as a contact code.
        if (RoomLink.looksLikeRoomLink(text)) {
            if (roomLinkHandler != null) {
                // The panel is closed before the link is passed on.
                onClose()
                roomLinkHandler(text)
                return
            }
            // lastScanned still holds the link here, so rescanning the same link shows nothing new
            // until a different code is read.
            message = tr("Pokoje głosowe będą dostępne w kolejnej wersji HOP.")
            return
        }

        when (val outcome = scanOutcome(text, state.selfKey, scanned)) {
            is ScanOutcome.Problem -> message = outcome.message
            is ScanOutcome.Added -> {
                // This is set before onImport runs, so scan results that arrive meanwhile are
                // dropped and the paste button is disabled.
                importing = true
                message = null
                // onImport receives the original text, not the parsed card. The locally parsed
                // outcome.card is what the summary later displays. The callback may run later, and
                // it resets importing first.
                onImport(text, scanned) { addResult ->
                    importing = false
                    when (addResult) {
                        is ImportResult.Problem -> {
                            message = addResult.message
                            // Clearing lastScanned lets the user retry the same code after a
                            // failed import.
                            lastScanned = ""
                        }
                        is ImportResult.Added -> when {
                            // A verified in-person scan closes the panel right away.
                            addResult.verified && scanned -> onClose()
                            else -> pastedAddedCard = outcome.card
                        }
                    }
                }
            }
        }
    }

    // The early return makes the summary the panel's only content, so QrScanner and the paste
    // field leave composition.
    pastedAddedCard?.let { card ->
        PastedContactAdded(card = card, sosLocationUnverified = state.settings.sosLocationUnverified)
        Spacer(Modifier.height(Space.s16))
        // The hex node id is the same form used for the self-key comparison in scanOutcome.
        PrimaryButton(tr("Napisz wiadomość"), { onWrite(card.nodeId.hex()) }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        SecondaryButton(tr("Gotowe"), onClose, modifier = Modifier.fillMaxWidth())
        return
    }

    // showPaste switches only this block and the controls at the bottom. The progress text and the
    // message below appear in both modes.
    if (!showPaste) {
        // Square scan window.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .widthIn(max = 320.dp)
                .aspectRatio(1f)
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(Radius.s))
                .background(c.bgVoid),
            contentAlignment = Alignment.Center
        ) {
            // Without permission, the button here launches the same request as the initial effect.
            if (hasCameraPermission) {
                QrScanner(
                    onResult = { handle(it, scanned = true) },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(tr("Aparat jest potrzebny tylko do zeskanowania kodu."), style = Hop.t.body, color = c.inkSecondary, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(Space.s12))
                    SecondaryButton(tr("Zezwól na aparat"), { permissionLauncher.launch(Manifest.permission.CAMERA) })
                }
            }
        }
        Spacer(Modifier.height(Space.s8))
        Text(
            text = tr("Nakieruj aparat na kod HOP osoby obok."),
            style = Hop.t.bodyS,
            color = c.inkSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    } else {
        Text(tr("Wklej kod HOP1: otrzymany od tej osoby."), style = Hop.t.body, color = c.inkSecondary)
        Spacer(Modifier.height(Space.s12))
    }

    // Announced politely so TalkBack users hear that the import is in progress.
    if (importing) {
        Spacer(Modifier.height(Space.s8))
        Text(
            tr("Dodaję kontakt…"),
            style = Hop.t.bodyStrong,
            color = c.inkSecondary,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
    }
    // The message stays until a new problem replaces it or an accepted code sets it to null;
    // switching modes does not clear it.
    message?.let {
        Spacer(Modifier.height(Space.s8))
        Text(
            it,
            style = Hop.t.bodyStrong,
            color = c.redText,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
    }
    Spacer(Modifier.height(Space.s8))
    if (!showPaste) {
        TextAction(
            tr("Wklej kod zamiast skanować"),
            { showPaste = true },
            color = c.inkSecondary,
            style = Hop.t.body,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
    } else {
        Field(tr("Kod (zaczyna się od HOP1:)"), pastedCode, 600, { pastedCode = it })
        Spacer(Modifier.height(8.dp))
        PrimaryButton(tr("Dodaj kontakt"), {
            // Clearing lastScanned first lets the user press again with unchanged text after a
            // failure. scanned = false makes the parse use the PASTED origin.
            lastScanned = ""
            handle(pastedCode, scanned = false)
        },
            modifier = Modifier.fillMaxWidth(),
            enabled = pastedCode.isNotBlank() && !importing
        )
        Spacer(Modifier.height(4.dp))
        TextAction(
            tr("Wróć do aparatu"),
            { showPaste = false },
            color = c.inkSecondary,
            style = Hop.t.body,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
    }
}

/**
 * The instance is created on the first scanOutcome call and then shared by every later parse.
 */
private val crypto by lazy { BouncyCastleCrypto() }

/**
 * Shows the added contact's name, its node fingerprint and a note on verification. The note's
 * wording depends on the sosLocationUnverified setting passed in from ScanPanel.
 */
@Composable
fun PastedContactAdded(card: ProfileCard, sosLocationUnverified: Boolean) {
    val c = Hop.c
    // The polite live region makes accessibility services announce the added contact when the
    // summary appears.
    Text(tr("Dodano kontakt: {0}", card.displayName), style = Hop.t.bodyStrong, color = c.inkPrimary,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    Text(tr("ID {0} · niezweryfikowany", card.nodeId.fingerprint()), style = Hop.t.dataMono, color = c.inkSecondary)
    Spacer(Modifier.height(Space.s8))
    // When sosLocationUnverified is true, the note says the contact gets the SOS with location
    // anyway. Otherwise it says only in-person verification enables SOS over the internet.
    Text(
        if (sosLocationUnverified)
            tr("Wklejony kod nie potwierdza, kto go wysłał. Zeskanujcie swoje kody przy spotkaniu, aby zweryfikować tę osobę. Twój SOS z lokalizacją i tak dostanie, bo zezwoliłeś na to w Prywatności.")
        else
            tr("Wklejony kod nie potwierdza, kto go wysłał. Zeskanujcie swoje kody przy spotkaniu, aby zweryfikować tę osobę — dopiero wtedy dostanie Twój SOS przez internet."),
        style = Hop.t.bodyS, color = c.inkSecondary
    )
}
