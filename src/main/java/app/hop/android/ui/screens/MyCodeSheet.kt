/*
 * Shows the user's own invite as a QR code that is reloaded from the controller when the invite is
 * due to rotate, with a small ring for the share of the invite's lifetime left, and offers sharing
 * the payload as text. Two coroutine loops feed the panel: one polls controller.currentInvite and
 * sleeps until the invite's rotateAtMs, the other ticks a clock each second. inviteRemaining turns
 * that clock into the ring fraction, and inviteRefreshDelay sets the poll interval. Until an
 * invite arrives, the QR falls back to a link built from state.qrPayload, or a spinner when that
 * is empty.
 */
package app.hop.android.ui.screens

import android.content.Intent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.InviteUi
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import kotlinx.coroutines.delay

/**
 * Gives the share of the invite lifetime left, from issuedAtMs to rotateAtMs, clamped to 0..1. For
 * example, issued at 0, rotating at 120000 and now 90000 gives 30000/120000 = 0.25. Total is at
 * least 1 ms, so equal or reversed timestamps don't divide by zero. A null invite gives 0.
 */
fun inviteRemaining(invite: InviteUi?, nowMs: Long): Float {
  if (invite == null) return 0f
  val total = (invite.rotateAtMs - invite.issuedAtMs).coerceAtLeast(1L)
  return ((invite.rotateAtMs - nowMs).toFloat() / total).coerceIn(0f, 1f)
}

/**
 * Waits until rotateAtMs, clamped to 500 ms..120 s, and retries after 1 s with no invite. A
 * rotation 300 ms away, or an overdue one with negative ms, waits 500 ms. One ten minutes away
 * waits 120 s.
 */
fun inviteRefreshDelay(invite: InviteUi?, nowMs: Long): Long {
  val ms = invite?.rotateAtMs?.minus(nowMs) ?: return 1_000L
  return ms.coerceIn(500L, 120_000L)
}

@Composable
fun MyQrPanel(state: HopUiState, controller: HopController, modifier: Modifier = Modifier) {
  val c = Hop.c
  val reduced = Hop.motion.reduced

  var invite by remember { mutableStateOf<InviteUi?>(null) }
  val nowMsState = remember { mutableLongStateOf(System.currentTimeMillis()) }
  val nowMs = nowMsState.longValue
  // Restarts on a new inviteEpoch or ready value, so a change fetches at once instead of after the
  // pending delay. A null from currentInvite keeps the previous invite, so the QR doesn't drop
  // back to the spinner.
  LaunchedEffect(state.inviteEpoch, state.ready) {
    while (true) {
      invite = controller.currentInvite() ?: invite
      delay(inviteRefreshDelay(invite, System.currentTimeMillis()))
    }
  }
  // One-second clock that drives the ring, kept apart from the fetch loop, whose delay can reach
  // 120 s.
  LaunchedEffect(Unit) { while (true) { nowMsState.longValue = System.currentTimeMillis(); delay(1_000) } }

  Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
    // The invite link wins. Otherwise a non-empty qrPayload is wrapped into a link, and an empty
    // result selects the spinner below.
    val payload = invite?.link ?: state.qrPayload.takeIf { it.isNotEmpty() }?.let { "https://hop.example/c#$it" } ?: ""

    // Rotacja QR przenika się zamiast „mrugać".
    Crossfade(
      targetState = payload,
      modifier = Modifier.fillMaxWidth(0.82f).widthIn(max = 320.dp).aspectRatio(1f),
      animationSpec = tween(if (reduced) 0 else 350),
      label = "qr",
    ) { value ->
      if (value.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Hop.c.cyan) }
      } else {
        QrCode(payload = value, modifier = Modifier.fillMaxSize())
      }
    }

    Spacer(Modifier.height(Space.s12))

    // Ring rotacji + imię + fp w jednym wierszu. Brak zaproszenia = sam okrąg tła.
    Row(verticalAlignment = Alignment.CenterVertically) {
      val target = inviteRemaining(invite, nowMs)
      // Liniowo: timer z definicji biegnie liniowo.
      val anim by animateFloatAsState(target, if (reduced) tween(0) else tween(1_000, easing = LinearEasing), label = "invite")
      Canvas(
        Modifier
          .size(16.dp)
          .semantics { contentDescription = tr("Kod odświeża się co 2 minuty") },
      ) {
        // Arcs are inset by half the stroke so the stroke stays inside the 16 dp canvas.
        val stroke = 2.5.dp.toPx()
        val inset = stroke / 2f
        val d = size.minDimension - stroke
        drawArc(c.lineHair, 0f, 360f, false, Offset(inset, inset), Size(d, d), style = Stroke(stroke))
        // The progress arc starts at -90 degrees (the top) and sweeps clockwise by the remaining
        // fraction.
        if (invite != null) {
          drawArc(c.cyan, -90f, 360f * anim, false, Offset(inset, inset), Size(d, d), style = Stroke(stroke, cap = StrokeCap.Round))
        }
      }
      Spacer(Modifier.width(8.dp))
      Text(
        "${state.selfName} · ID ${state.selfFingerprint}",
        style = Hop.t.dataMono,
        color = c.inkSecondary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

// Udostępnienie kodu jako tekst + ostrzeżenie o braku weryfikacji.
@Composable
fun ShareCodeAsText(state: HopUiState) {
  val c = Hop.c
  val context = LocalContext.current
  Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
    // Błąd startActivity (np. brak aplikacji do udostępniania) jest pomijany.
    TextAction(tr("Udostępnij jako tekst"), onClick = remember(state, context) { {
      // Sends state.qrPayload bare, not the link form shown in the QR.
      val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, state.qrPayload)
      runCatching {
        context.startActivity(Intent.createChooser(send, tr("Udostępnij jako tekst")))
      }
      // Ending with Unit makes the lambda return Unit rather than the Result from runCatching.
      Unit
    } }, color = c.inkSecondary, style = Hop.t.body)
    Text(
      tr("Kod wysłany jako tekst nie weryfikuje — odbiorca doda Cię jako niezweryfikowany kontakt."),
      style = Hop.t.labelS, color = c.inkTertiary, textAlign = TextAlign.Center,
    )
  }
}
