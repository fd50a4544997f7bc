/*
 * Renders the SOS idle screen, where an alarm can be sent in two ways: by holding a large button
 * until its ring fills, or, when touch exploration is on, through a confirmation sheet opened by
 * the accessibility click. A single Animatable from 0 to 1 carries the hold progress. The gesture
 * coroutine drives it, the Canvas draws it as an arc, and the labels read it to switch text and
 * show a countdown. Both send paths pass the trimmed description to onSend. Location and
 * name-reveal toggles come from the caller's LocationUi and HopUiState.
 */
package app.hop.android.ui.screens

import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.ui.components.Block
import app.hop.android.ui.components.BlockDivider
import app.hop.android.ui.components.BlockNoteToggle
import app.hop.android.ui.components.G
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.glow
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * SOS idle screen: the press-and-hold button with its progress ring, the optional
 * description field, the location and reveal-name toggles, and the confirmation sheet.
 */
@Composable
internal fun SosIdle(state: HopUiState, ui: LocationUi, onToggleSosRevealName: ((Boolean) -> Unit)?, onSend: (String) -> Unit) {
    val c = Hop.c
    // The description uses rememberSaveable so it survives configuration changes. The sheet and
    // cancel flags use plain remember and reset.
    var desc by rememberSaveable { mutableStateOf("") }
    var sheetOpen by remember { mutableStateOf(false) }
    var cancelled by remember { mutableStateOf(false) }
    // Hold progress from 0 to 1. It is shared by the gesture coroutine, the ring drawing and every
    // text that checks whether fill.value is above 0.
    val fill = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val ctx = LocalContext.current
    // This is read once per composition lifetime, so a change to touch exploration while the
    // screen is shown is not picked up. A missing service gives false.
    val a11y = remember {
        ctx.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
    }
    // The hold coroutine can outlive several recompositions, so it calls through this holder to
    // reach the latest onSend rather than the one captured at press time.
    val currentOnSend by rememberUpdatedState(onSend)

    Text(
        text = tr("Alarm dotrze do każdego telefonu w pobliżu."),
        style = Hop.t.bodyL,
        color = c.inkSecondary,
        modifier = Modifier.padding(horizontal = Space.margin, vertical = 8.dp),
    )

    // The button — fills as it is held, silent until the moment it fires.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = Space.s24),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(260.dp)
                .glow(c.red, 1.2f, 0.4f)
                .semantics(mergeDescendants = false) {
                    contentDescription = tr("Wyślij SOS. Przytrzymaj przez 2 sekundy.")
                    // Returning true reports the action as handled. This path only opens the
                    // sheet, and sending still needs the sheet's button.
                    onClick(label = tr("Wyślij SOS")) { sheetOpen = true; true }
                }
                .pointerInput(Unit) {
                    // With touch exploration on, the semantics click opens the sheet instead.
                    if (a11y) return@pointerInput
                    // Each loop iteration handles one press-to-release cycle, so every new press
                    // restarts the ring from zero.
                    awaitEachGesture {
                        awaitFirstDown()
                        // Clears a leftover "cancelled" message as soon as a new press begins.
                        cancelled = false
                        // The hold is launched in the composition scope so the fill animation runs
                        // on its own while this gesture block suspends waiting for release.
                        val hold = scope.launch {
                            // A linear HOLD_MS matches the two-second hold in the description and
                            // the HOLD_MS used by the countdown. The fill equals the elapsed
                            // fraction.
                            fill.snapTo(0f)
                            fill.animateTo(1f, tween(durationMillis = HOLD_MS, easing = LinearEasing))
                            // These steps run only if the full animation completes uncancelled. A
                            // tick, a ring reset, then the send with the description as it is at
                            // that moment.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            fill.snapTo(0f)
                            currentOnSend(desc.trim())
                        }
                        // This returns on release or when the pointer is consumed or cancelled.
                        // Both cases are treated the same below.
                        waitForUpOrCancellation()
                        // An active job means the finger left before the fill reached 1. A job
                        // that already sent is finished, so the cancel branch is skipped.
                        if (hold.isActive) {
                            hold.cancel()
                            cancelled = true
                            // A damping ratio of 1 is critical damping, so the ring shrinks back
                            // to zero without overshooting below it.
                            scope.launch { fill.animateTo(0f, spring(dampingRatio = 1f, stiffness = 400f)) }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Track + fill ring.
            Canvas(Modifier.size(244.dp)) {
                // Insetting by half the stroke keeps the whole stroke inside the 244 dp canvas
                // instead of clipping half of it at the edges.
                val stroke = 6.dp.toPx()
                drawArc(
                    color = c.red.copy(alpha = 0.20f),
                    startAngle = 0f, sweepAngle = 360f, useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(width = stroke),
                )
                // The arc starts at −90°, which is twelve o'clock, and sweeps clockwise in
                // proportion to the fill. A fill of 0.25 sweeps 90°, ending at three o'clock.
                drawArc(
                    color = c.red,
                    startAngle = -90f, sweepAngle = fill.value * 360f, useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            Box(
                Modifier.size(220.dp).clip(CircleShape).background(c.alarmFill),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Any non-zero fill switches the heading to the "hold" prompt. That includes
                    // the spring-back after a cancel, until the fill reaches exactly 0.
                    Text(
                        text = if (fill.value > 0f) tr("Trzymaj…") else "SOS",
                        style = if (fill.value > 0f) Hop.t.title else Hop.t.sosButton,
                        color = Color.White,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Remaining seconds are computed as (1 − fill) × HOLD_MS / 1000. With a
                    // HOLD_MS of 2000 and a fill of 0.25, this gives 1.5 and shows "1.5 s".
                    Text(
                        text = if (fill.value > 0f)
                            "%.1f s".format((1f - fill.value) * HOLD_MS / 1000f)
                        else tr("przytrzymaj"),
                        style = Hop.t.label,
                        color = Color.White.copy(alpha = 0.85f),
                    )
                }
            }
        }
    }

    // Hold state: a press that is released early is reported as cancelled.
    Text(
        text = if (fill.value > 0f) tr("Puść, aby anulować.") else if (cancelled) tr("Anulowano — nic nie zostało wysłane.") else " ",
        style = Hop.t.body,
        color = c.inkSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    // This is keyed on cancelled. After 1.5 s it clears the message. If a new press clears it
    // first, the effect restarts with false and does nothing.
    LaunchedEffect(cancelled) { if (cancelled) { delay(1500); cancelled = false } }

    // Optional free-text note.
    Column(modifier = Modifier.padding(horizontal = Space.s16), horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(Space.s16))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.surface1, RoundedCornerShape(Radius.m))
                .border(c.hairline, c.lineStrong, RoundedCornerShape(Radius.m))
                .padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn under the text field in the same Box. It shows only while
            // the raw text is empty.
            if (desc.isEmpty()) {
                Text(tr("Dodaj opis (opcjonalnie)…"), style = Hop.t.bodyL, color = c.inkTertiary)
            }
            BasicTextField(
                value = desc,
                onValueChange = { if (it.length <= 200) desc = it },
                textStyle = Hop.t.bodyL.copy(color = c.inkPrimary),
                cursorBrush = SolidColor(c.red),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = tr("Opis alarmu, opcjonalnie") },
            )
        }
        Spacer(Modifier.height(Space.s12))
        Block(null) {
            // Location toggle; its status line shows only while sharing is on.
            BlockNoteToggle(
                icon = G.PIN,
                title = tr("Dołącz moją lokalizację"),
                subtitle = tr("Odbiorcy zobaczą kierunek i odległość do Ciebie."),
                checked = ui.share,
                onChange = ui.onToggle,
            )
            // The status row is indented by 60 dp so it lines up under the toggle's text rather
            // than its icon.
            if (ui.share) {
                Box(Modifier.padding(start = 60.dp, end = 14.dp, bottom = 12.dp), contentAlignment = Alignment.TopStart) {
                    LocationStatus(ui, true)
                }
            }
            // Reveal my name in this alarm; shown only in hidden mode when the caller handles the toggle.
            if (state.settings.hidden && onToggleSosRevealName != null) {
                BlockDivider()
                BlockNoteToggle(
                    icon = G.EYE,
                    title = tr("Pokaż moje imię w alarmie"),
                    subtitle = if (state.settings.sosRevealName)
                        tr("Wszyscy w pobliżu zobaczą Twoje imię.")
                    else
                        tr("Obcy dostaną alarm bez imienia. Kontakty wiedzą, że to Ty."),
                    checked = state.settings.sosRevealName,
                    onChange = onToggleSosRevealName,
                )
            }
        }
    }

    // This confirmation path is the only way to send when the hold gesture is disabled. It can
    // also be opened by a semantics click when touch exploration is off.
    if (sheetOpen) {
        HopSheet(onDismiss = { sheetOpen = false }) {
            Column(modifier = Modifier.padding(Space.s24).fillMaxWidth()) {
                Text(tr("Wyślij SOS"), style = Hop.t.title, color = c.inkPrimary)
                Spacer(Modifier.height(Space.s16))
                // The emptiness check uses the raw text, while the quoted preview shows the
                // trimmed text that will actually be sent.
                Text(
                    text = if (desc.isEmpty())
                        tr("Opis: nie dodano")
                    else
                        "Opis: „${desc.trim()}”",
                    style = Hop.t.bodyL,
                    color = c.inkSecondary, minLines = 2,
                )
                Spacer(Modifier.height(4.dp))
                Text(tr("Czas: zapisanie ze zegara"), style = Hop.t.label, color = c.inkTertiary)
                Spacer(Modifier.height(Space.s24))
                // This sends immediately without any hold, then closes the sheet. It calls onSend
                // directly rather than through currentOnSend, since it runs from the current
                // composition.
                Button(
                    onClick = {
                        onSend(desc.trim())
                        sheetOpen = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(Radius.m),
                    colors = ButtonDefaults.buttonColors(containerColor = c.red, contentColor = Color.White),
                ) { Text(tr("Wyślij SOS"), style = Hop.t.button) }
                Spacer(Modifier.height(10.dp))
                // Closing here, or dismissing the sheet, sends nothing and leaves the description
                // intact for a later attempt.
                OutlinedButton(
                    onClick = { sheetOpen = false },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    border = BorderStroke(c.hairline, c.lineStrong),
                ) { Text(tr("Anuluj"), color = c.inkPrimary) }
            }
        }
    }
}
