package app.hop.android.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.nfc.NfcLive
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space

/** Who the add/verify sheet is opened for: [label] is shown, [verify] picks "verify" over "add". */
data class AddVerifyTarget(val key: String, val label: String, val verify: Boolean)

/** Contacts are labelled by their name; anything else is shown in quotes. */
fun addVerifyLabel(name: String, isContact: Boolean): String =
    if (isContact) name else "\u201e" + name + "\u201d"

/** One sheet for both directions: my QR code and the scanner. */
@Composable fun AddVerifySheet(
    state: HopUiState, controller: HopController, onDismiss: () -> Unit,
    onWrite: (String) -> Unit, target: AddVerifyTarget? = null, scanning: Boolean = false,
) = HopSheet(onDismiss) {
    AddVerifyContent(state, controller, onDismiss, onWrite, target, scanning)
}

@Composable private fun AddVerifyContent(
    state: HopUiState, controller: HopController, onDismiss: () -> Unit,
    onWrite: (String) -> Unit, target: AddVerifyTarget?, scanning: Boolean,
) {
    val c = Hop.c
    val reduced = Hop.motion.reduced
    // rememberSaveable: the displayed code is derived, so this is the ONLY copy of which surface
    // the user is on — a rotation must not silently collapse them back to "my code".
    var scan by rememberSaveable { mutableStateOf(scanning) }
    // Only the NFC hint is shown here; exchange results are not handled by this sheet.
    val live = rememberNfcLive(controller) { }
    // Once a different connection than the one the sheet was opened with is shown, dismiss the sheet.
    val shown = state.connection?.id
    // Captured once on first composition with no key, so it keeps the connection the sheet opened
    // with. If that was null, any connection that appears later dismisses the sheet.
    val openedWith = remember { shown }
    LaunchedEffect(shown) {
        // A connection going back to null never dismisses. Only a non-null id that differs from
        // the opening one does.
        if (shown != null && shown != openedWith) onDismiss()
    }
    // While scanning, back returns to my code instead of closing the sheet.
    BackHandler(scan) { scan = false }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Action eyebrow: who this code is prepared for (at least 24 dp tall). Shown on both
        // panels and absent when no target is set.
        if (target != null) {
            Row(Modifier.heightIn(min = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                Glyph(
                    if (target.verify) G.CHECK else G.PLUS,
                    c.cyan, size = 16.dp,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (target.verify) tr("Zweryfikuj: {0}", target.label)
                    else tr("Dodaj: {0}", target.label),
                    color = c.cyan, style = Hop.t.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(4.dp))
        }
        // Directional animations: left→right = WHICH code you show (mine ⇄ theirs). From MY code to
        // THEIR code content slides in from the right; back to my code from the left.
        // reduced→ only the fade.
        AnimatedContent(
            targetState = scan,
            transitionSpec = {
                if (reduced) {
                    fadeIn(tween(120)) togetherWith
                        fadeOut(tween(120)) using
                        // A zero-length size animation snaps the height to the new panel, leaving
                        // only the fade in reduced motion. clip = false stops the container
                        // clipping content while it changes size.
                        SizeTransform(clip = false) { _, _ -> tween(0) }
                } else {
                    // Entering the scanner gives dir = 1, so new content starts full/8 to the
                    // right and old content leaves full/8 to the left. On a 400 px wide panel that
                    // is +50 px in and -50 px out; going back mirrors both.
                    val dir = if (targetState) 1 else -1
                    // One spring drives both slides so the incoming and outgoing panels move in
                    // step.
                    val sp = spring<IntOffset>(dampingRatio = 0.86f, stiffness = 380f)
                    (fadeIn(tween(220, delayMillis = 40)) +
                        slideInHorizontally(sp) { full -> full / 8 * dir } +
                        scaleIn(spring(dampingRatio = 0.8f, stiffness = 380f), initialScale = 0.96f)) togetherWith
                        (fadeOut(tween(140)) +
                        slideOutHorizontally(sp) { full -> -full / 8 * dir } +
                        scaleOut(tween(140), targetScale = 0.98f)) using
                        // Also unclipped, so the scaled and slid panels are not cut off while the
                        // sheet height springs to the new panel.
                        SizeTransform(clip = false) { _, _ -> spring(dampingRatio = 0.9f, stiffness = 400f) }
                }
            },
            label = "add-verify",
        ) { scanning ->
            // Both panels stretch to the full sheet width.
            Column(Modifier.fillMaxWidth()) {
            // Branch on the lambda's own scanning value, not on scan. During the transition the
            // outgoing panel must keep rendering the state it was created with.
            if (!scanning) {
                Text(
                    tr("Dodaj lub zweryfikuj"),
                    color = c.inkPrimary, style = Hop.t.title,
                    modifier = Modifier.semantics { this.heading() },
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    tr("Pokaż ten kod osobie obok — albo zeskanuj jej kod."),
                    color = c.inkSecondary, style = Hop.t.body,
                )
                Spacer(Modifier.height(Space.s16))
                MyQrPanel(state, controller)
                // NFC is advisory only: the hint sits below the QR and is absent while hidden.
                if (live.hint != NfcLive.Hint.HIDDEN) {
                    Spacer(Modifier.height(Space.s16))
                    NfcHint(live)
                }
                Spacer(Modifier.height(Space.s16))
                SecondaryButton(tr("Zeskanuj kod"), { scan = true }, Modifier.fillMaxWidth(), G.SCAN)
                Spacer(Modifier.height(Space.s8))
                // Sharing the code as text is the alternative to the QR code.
                ShareCodeAsText(state)
            } else {
                Text(
                    tr("Zeskanuj kod"),
                    color = c.inkPrimary, style = Hop.t.title,
                    modifier = Modifier.semantics { this.heading() },
                )
                Spacer(Modifier.height(Space.s12))
                // A scan result first closes the sheet, then goes to onWrite; cancelling the
                // scanner closes the sheet as well.
                ScanPanel(state, controller::importCode, { onDismiss(); onWrite(it) }, onDismiss)
                // The scanner shows the NFC hint only while an exchange is running or has a
                // problem. The my-code panel shows it in every non-hidden state.
                if (live.hint == NfcLive.Hint.EXCHANGING || live.hint == NfcLive.Hint.PROBLEM) {
                    Spacer(Modifier.height(Space.s12)); NfcHint(live)
                }
                Spacer(Modifier.height(Space.s12))
                // This returns to my code in the same way as the back handler, without closing the
                // sheet.
                SecondaryButton(tr("Pokaż mój kod"), { scan = false }, Modifier.fillMaxWidth(), G.QR)
            }
            }
        }
    }
}
