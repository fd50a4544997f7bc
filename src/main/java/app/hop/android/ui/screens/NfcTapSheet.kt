/*
 * Runs and shows a phone-to-phone contact exchange over NFC on a Compose screen. rememberNfcLive
 * keeps one NfcLive value and updates it from four sources: a once-a-second poll of whether NFC is
 * enabled, lifecycle resume and pause events, a timer that clears problems, and the callbacks of
 * an NfcTap. That NfcTap exists only while the state reports running and is stopped when its
 * effect is disposed. Peer codes go to HopController.importCode, and each result updates the state
 * and then reaches the caller's onImported. NfcHint reads the returned value and shows nothing, an
 * "NFC off" row or a card whose NfcPicture animates two phones for the current hint.
 */
package app.hop.android.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.ImportResult
import app.hop.android.nfc.NfcLive
import app.hop.android.nfc.NfcSupport
import app.hop.android.nfc.NfcTap
import app.hop.android.nfc.nfcFailureText
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.delay

/**
 * Follows baseContext through the ContextWrapper chain until it reaches an Activity. Returns null
 * if the chain ends at a context that is neither a wrapper nor an activity.
 */
internal fun Context.activity(): Activity? {
  var c: Context? = this
  while (c is ContextWrapper) {
    if (c is Activity) return c
    c = c.baseContext
  }
  return null
}

/**
 * Stan NFC dla ekranu: wsparcie, włączenie, foreground i cykl [NfcTap] z importem kontaktu.
 */
@Composable
fun rememberNfcLive(
  controller: HopController,
  onImported: (ImportResult) -> Unit,
): NfcLive {
  val context = LocalContext.current
  val view = LocalView.current
  val scope = rememberCoroutineScope()
  val lifecycle = LocalLifecycleOwner.current.lifecycle

  // A non-null forced value is returned instead of the real state, and the enabled poll and the
  // NfcTap cycle are skipped. The lifecycle observer and the problem timer still write to the
  // hidden real state.
  val forced = NfcPreview.forced
  val support = remember { NfcSupport.of(context) }
  // The initial foreground flag comes from whether the lifecycle is already at least RESUMED, so a
  // screen entered while resumed does not wait for an ON_RESUME that has already happened.
  val state = remember {
    mutableStateOf(NfcLive(support, NfcSupport.enabled(context), lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)))
  }
  val live = forced ?: state.value
  // Lets the long-lived NfcTap callback call the newest onImported, because the effect that builds
  // the tap is not restarted when the lambda changes.
  val latestImported = rememberUpdatedState(onImported)

  // --- poll włączenia NFC (lekkie, co sekundę) ---
  if (forced == null && support != NfcSupport.NONE) {
    // Keyed on Unit, so one loop runs for as long as this composable stays. It is the only path by
    // which the state follows the user turning NFC on or off in settings.
    LaunchedEffect(Unit) {
      while (true) {
        state.value = state.value.enabled(NfcSupport.enabled(context))
        delay(1_000)
      }
    }
  }

  // --- aktywne w foreground (po starcie aktywności) ---
  DisposableEffect(lifecycle) {
    val obs = LifecycleEventObserver { _, ev ->
      when (ev) {
        Lifecycle.Event.ON_RESUME -> state.value = state.value.foreground(true)
        Lifecycle.Event.ON_PAUSE -> state.value = state.value.foreground(false)
        else -> Unit
      }
    }
    lifecycle.addObserver(obs)
    // Removing the observer when disposed, or when the lifecycle key changes, stops an old owner
    // from writing into this state.
    onDispose { lifecycle.removeObserver(obs) }
  }

  // --- problem znika sam po chwili ---
  LaunchedEffect(state.value.phase) {
    if (state.value.phase == NfcLive.Phase.PROBLEM) {
      delay(NfcLive.PROBLEM_MS)
      state.value = state.value.problemShown()
    }
  }

  // --- cykl NfcTap: start, gdy realne i aktywne; stop przy dispose ---
  val activity = context.activity()
  if (forced == null && live.running) {
    // The effect is composed only while running is true. It is therefore disposed, and the tap
    // stopped, as soon as running turns false, and it is started again when running becomes true.
    // A change of activity also gives a fresh NfcTap.
    DisposableEffect(activity) {
      val tap = activity?.let { act ->
        NfcTap(
          activity = act,
          scope = scope,
          credentials = controller::nfcCredentials,
          onActive = { state.value = state.value.exchanging() },
          onPeer = { peer ->
            state.value = state.value.exchanging()
            controller.importCode(peer.code, scannedInPerson = true) { res ->
              when (res) {
                is ImportResult.Added -> {
                  // CONFIRM needs API 30 (R), so older devices get KEYBOARD_TAP.
                  view.performHapticFeedback(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                      HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP,
                  )
                  state.value = state.value.imported()
                }
                is ImportResult.Problem -> state.value = state.value.failed(res.message)
              }
              // The caller hears about every result, problems included, after the state has been
              // updated.
              latestImported.value(res)
            }
          },
          onFailure = { f -> state.value = state.value.failed(nfcFailureText(f)) },
        )
      }
      // With no Activity in the context chain, tap is null and nothing starts or stops.
      tap?.start()
      onDispose { tap?.stop() }
    }
  }

  return live
}

/**
 * Nagłówek NFC. [live] pochodzi z [rememberNfcLive].
 * Przy ukrytej podpowiedzi nic nie rysuje; przy wyłączonym NFC wiersz z przyciskiem włączenia,
 * inaczej karta z rysunkiem i tekstem fazy.
 */
@Composable
fun NfcHint(live: NfcLive, modifier: Modifier = Modifier) {
  val c = Hop.c
  val ctx = LocalContext.current

  val hint = live.hint
  // The HIDDEN hint draws nothing, and the modifier is not applied.
  if (hint == NfcLive.Hint.HIDDEN) return

  if (hint == NfcLive.Hint.OFF) {
    Row(
      modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Center,
    ) {
      Text(
        tr("NFC jest wyłączone."),
        color = c.inkSecondary,
        style = Hop.t.bodyS,
      )
      Spacer(Modifier.width(4.dp))
      TextAction(tr("Włącz NFC"), {
        // Tries the NFC settings screen first. If that startActivity throws, it falls back to the
        // general wireless settings. A failure there is also caught and ignored.
        runCatching { ctx.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
          .onFailure { runCatching { ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) } }
      }, color = c.cyan, style = Hop.t.bodyStrong)
    }
    return
  }

  // title is not displayed. It becomes the card's single accessibility description, and a PROBLEM
  // hint with a null message yields an empty description.
  val title =
    when (hint) {
      NfcLive.Hint.EXCHANGING -> tr("Wymieniam kontakty — nie odsuwaj telefonów…")
      NfcLive.Hint.PROBLEM -> live.message.orEmpty()
      else -> tr("Przyłóż telefon — gotowe")
    }

  Row(
    modifier
      .fillMaxWidth()
      .background(c.surface1, RoundedCornerShape(Radius.m))
      .border(c.hairline, c.lineHair, RoundedCornerShape(Radius.m))
      .padding(horizontal = 12.dp, vertical = 10.dp)
      .clearAndSetSemantics {
        contentDescription = title
        liveRegion = LiveRegionMode.Polite
      },
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    NfcPicture(hint, Modifier.size(width = 84.dp, height = 56.dp))
    Spacer(Modifier.width(12.dp))

    val reduced = Hop.motion.reduced
    AnimatedContent(
      targetState = hint,
      modifier = Modifier.weight(1f),
      transitionSpec = {
        fadeIn(tween(if (reduced) 120 else 200)) togetherWith
          fadeOut(tween(if (reduced) 120 else 160))
      },
      label = "nfc-hint",
    ) { h ->
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Switches on the animated slot's own hint, so outgoing content keeps its layout while
        // fading. The PROBLEM text, however, always reads the current live.message.
        when (h) {
          NfcLive.Hint.EXCHANGING -> {
            Text(tr("Wymieniam kontakty…"), color = c.inkPrimary, style = Hop.t.bodyStrong)
            Text(
              tr("Nie odsuwaj telefonów."),
              color = c.inkSecondary,
              style = Hop.t.bodyS,
            )
          }
          NfcLive.Hint.PROBLEM -> {
            Text(live.message.orEmpty(), color = c.redText, style = Hop.t.bodyS)
          }
          else -> {
            Text(tr("Albo przyłóż telefon"), color = c.inkPrimary, style = Hop.t.bodyStrong)
            Text(
              tr("Tyłem do tyłu drugiego telefonu z HOP."),
              color = c.inkSecondary,
              style = Hop.t.bodyS,
            )
          }
        }
      }
    }
  }
}

/**
 * Schematyczny rysunek fazy NFC: dwa telefony.
 *
 *  - Gotowe: trzy łuki fal od lewego telefonu; telefony pulsują zbliżając się i oddalając.
 *  - Wymiana: telefony blisko, gradientowa linia błękit->cyan i jadąca po niej kropka.
 *  - Problem: telefony daleko, stłumione kolory.
 */
@Composable
private fun NfcPicture(hint: NfcLive.Hint, modifier: Modifier) {
  val c = Hop.c
  val motion = Hop.motion

  // Faza 0…1: puls fal (gotowe) albo przelot kropki (wymiana).
  val ph = remember { Animatable(0f) }
  // Restarts whenever the hint or motion.loops changes, which cancels the running loop.
  LaunchedEffect(hint, motion.loops) {
    // When motion does not loop, or the hint is not READY or EXCHANGING, the phase is pinned at
    // 0.6 and nothing animates.
    if (!motion.loops || (hint != NfcLive.Hint.READY && hint != NfcLive.Hint.EXCHANGING)) {
      ph.snapTo(0.6f) // statyczna klatka
      return@LaunchedEffect
    }
    val period = if (hint == NfcLive.Hint.EXCHANGING) 900 else 2200
    // READY repeats 60000 / 2200 = 27 times after integer truncation, about 59.4 s. EXCHANGING
    // repeats 20 × 900 ms = 18 s. After that the phase rests at 0.6 until a key changes.
    val reps = if (hint == NfcLive.Hint.EXCHANGING) 20 else (NfcLive.PULSE_MS / period).toInt()
    repeat(reps) {
      ph.snapTo(0f)
      ph.animateTo(1f, tween(period, easing = LinearEasing))
    }
    ph.snapTo(0.6f)
  }
  // Reading the value here recomposes on every animation frame, and the Canvas redraws with the
  // new t.
  val t = ph.value

  Canvas(modifier) {
    val W = size.width
    val H = size.height
    // phoneW is used as each phone's width (0.42 H) and h as its height (0.86 H). topLeftY centres
    // the phones vertically.
    val phoneW = H * 0.42f
    val h = H * 0.86f
    val topLeftY = (H - h) / 2f
    // zbliżenie telefonów: 0 = daleko (problem), 1 = przy sobie (wymiana)
    val closeness =
      when (hint) {
        NfcLive.Hint.PROBLEM -> 0f
        // 0.5 − cos(2πt)·0.5 is 0 at t = 0, 1 at t = 0.5 and 0 again at t = 1. The phones
        // therefore meet and part once per 2200 ms.
        NfcLive.Hint.READY -> if (!motion.loops) 0.7f else 0.5f - cos(t * 2 * PI.toFloat()) * 0.5f
        else -> 1f // wymiana
      }
    val cx = W / 2
    // span is the empty space between the phones: 0.58 H at closeness 0 and 0.08 H at closeness 1.
    // For H = 56 px that is 32.48 px and 4.48 px. leftX and rightX sit span/2 either side of the
    // centre, so the pair stays centred.
    val span = H * 0.50f * (1 - closeness) + H * 0.08f
    val leftX = cx - span / 2 - phoneW
    val rightX = cx + span / 2

    val problem = hint == NfcLive.Hint.PROBLEM
    val phoneC = if (problem) c.inkTertiary else c.blue

    // Lewy telefon niebieski, prawy cyan (przerywany poza wymianą); przy problemie oba stłumione.
    phone(Offset(leftX, topLeftY), Size(phoneW, h), phoneC, dashed = false)
    phone(
      Offset(rightX, topLeftY),
      Size(phoneW, h),
      if (problem) c.inkTertiary else c.cyan,
      dashed = hint != NfcLive.Hint.EXCHANGING,
    )

    // Matches the 42 % height at which phone() draws its dot, so the line and the arcs line up
    // with the dots.
    val y = topLeftY + h * 0.42f
    if (hint == NfcLive.Hint.EXCHANGING) {
      // Wymiana: gradientowa linia między telefonami i jadąca po niej kropka.
      val start = Offset(leftX + phoneW * 0.5f, y)
      val end = Offset(rightX + phoneW * 0.5f, y)
      drawLine(
        Brush.linearGradient(listOf(c.blue, c.cyan), start = start, end = end),
        start = start,
        end = end,
        strokeWidth = 3.dp.toPx(),
        cap = StrokeCap.Round,
      )
      // The dot moves linearly from start to end as t goes from 0 to 1, crossing once per 900 ms.
      drawCircle(c.cyan, radius = 3.5f.dp.toPx(), center = Offset(start.x + (end.x - start.x) * t, y))
    } else {
      // Trzy łuki fal od lewego telefonu w stronę prawego; każdy rośnie i blednie.
      repeat(3) { k ->
        val p = (t + k / 3f) % 1f
        // The radius grows from 0.08 H to 0.34 H around the left phone's right edge at height y.
        // The −35° to 35° sweep faces right. Alpha fades with 0.9·(1 − p), and the PROBLEM hint
        // uses a fixed 0.35.
        val armRadius = (0.08f + p * 0.26f) * H
        drawArc(
          color = phoneC.copy(alpha = if (problem) 0.35f else 0.9f * (1 - p)),
          startAngle = -35f,
          sweepAngle = 70f,
          useCenter = false,
          topLeft = Offset(leftX + phoneW - armRadius, y - armRadius),
          size = Size(armRadius * 2, armRadius * 2),
          style = Stroke(width = 1.75f.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))),
        )
      }
    }
  }
}

/**
 * Telefon: zaokrąglona ramka (promień 20% szerokości) i kropka (13% szerokości) na 42% wysokości.
 * Linia 1.75 dp, przerywana 5x4 dp, gdy [dashed].
 */
private fun DrawScope.phone(at: Offset, size: Size, color: Color, dashed: Boolean) {
  val stroke =
    if (dashed) {
      Stroke(width = 1.75f.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())))
    } else {
      Stroke(width = 1.75f.dp.toPx())
    }
  drawRoundRect(
    color = color,
    topLeft = at,
    size = size,
    cornerRadius = CornerRadius(size.width * 0.20f),
    style = stroke,
  )
  val dotR = size.width * 0.13f
  val dotC = Offset(at.x + size.width / 2, at.y + size.height * 0.42f)
  // Dashed phones get a hollow dot and solid phones a filled one. Both use the same 13 % radius at
  // 42 % of the height.
  drawCircle(color, radius = dotR, center = dotC, style = if (dashed) Stroke(width = 1.75f.dp.toPx()) else Fill)
}
