/*
 * Draws the animated onboarding scenes on a Compose Canvas, each driven by a seconds clock from
 * rememberSceneTime. Every public Scene composable gets its clock, a text measurer, text styles
 * and a remembered, seeded random layout, then draws through private DrawScope helpers such as
 * thread, person, glow, ripple, pill and envelope. Each element's timing comes from prog, which
 * maps the clock into its own window of seconds, passed through one of the easing curves.
 * Positions are fractions of the canvas size, so a scene scales with its container. With reduced
 * motion the clock is frozen at a rest time, so a single still frame is drawn.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.geometry.lerp
import app.hop.android.i18n.tr
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.withTransform
import app.hop.android.ui.theme.Hop
import kotlin.math.hypot
import kotlin.random.Random
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.graphics.PathEffect
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.max
import app.hop.android.ui.components.gridGreen

/** Fixed colours of the onboarding scenes (they look the same in the light and dark theme). */
object AdPalette {
    /**
     * The helpers below read these colours directly: threadA and threadB are the two ends of every
     * message-line gradient, and threadB also tints most glows.
     */
    val ink = Color(0xFF0E1A33)
    val ink2 = Color(0xFF56627C)
    val dot = Color(0xFFD3DAE5)
    val ring = Color(0xFFC9D2DF)
    val threadA = Color(0xFF1F6BFF)
    val threadB = Color(0xFF19B4EE)
    val ok = Color(0xFF0E9F6E)
    val red = Color(0xFFDC2F25)
    val amber = Color(0xFFA85F00)
    /** Background of the blackout (SOS) page. */
    val night = Color(0xFF0B1424)
    val building = Color(0xFF16233A)
    val window = Color(0xFFFFD27A)
}

/** A crowd dot in unit coordinates with its radius in dp. */
data class Dot(val x: Float, val y: Float, val r: Float)

/** A skyline building in unit coordinates; [windows] are (offset inside the building, brightness). */
data class Building(val x: Float, val w: Float, val h: Float, val windows: List<Pair<Offset, Float>>)

/** The SOS scene's clock in seconds. */
private fun sceneSosTime(state: State<Float>): Float = state.value

// Strona etykiety dla każdego węzła hopPath (L = z lewej, R = z prawej, T = powyżej).
private const val hopSides = "LLLTRL"

/** Czas sceny w sekundach 0.. w górę, klatka po klatce; 0 gdy nieaktywna. Stan zamrożony przy reduced-motion. */
@Composable
fun rememberSceneTime(active: Boolean, end: Float, loopFrom: Float?, rest: Float, reduced: Boolean): State<Float> =
    produceState(initialValue = if (reduced) rest else 0f, active, reduced) {
        // With reduced motion the clock is pinned to rest and the coroutine ends, so the scene is
        // drawn once as a still frame at that moment instead of animating.
        if (reduced) { value = rest; return@produceState }
        // An inactive scene resets to 0, which draws the opening frame, where most elements have
        // not appeared yet. Because active and reduced are the produceState keys, changing either
        // restarts this block from the top.
        if (!active) { value = 0f; return@produceState }
        value = 0f
        // The first frame's timestamp only seeds last. Time then advances by the real gap between
        // frames, so a slow frame moves the clock by its true duration rather than by a fixed
        // step.
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // The nanosecond frame delta is converted to seconds and added to the running value;
            // frames 16,666,667 ns apart add about 0.0167 s.
            var t = value + (now - last) / 1_000_000_000f
            // Po dojściu do końca: zatrzymaj na end albo wróć do loopFrom.
            if (t >= end) {
                // With no loop point the clock stops exactly on end and the coroutine finishes, so
                // the last frame stays on screen.
                if (loopFrom == null) { value = end; return@produceState }
                // Any overshoot past end is dropped. With end 6.2 and loopFrom 2.6, a step to 6.21
                // restarts at exactly 2.6, so the part before loopFrom plays once and only
                // loopFrom..end repeats.
                t = loopFrom
            }
            value = t
            last = now
        }
    }

/** Progress: t zaciśnięty 0..1 do przedziału [a, b]. */
fun prog(t: Float, a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)
/**
 * Cubic ease-out, fast at first and gentle at the end: easeOut(0.5) = 1 − 0.5³ = 0.875.
 */
fun easeOut(x: Float): Float { val c = 1f - x; return 1f - c * c * c }
/**
 * Cubic ease-in-out, symmetric around 0.5: easeInOut(0.25) = 4·0.25³ = 0.0625 and easeInOut(0.75)
 * = 1 − 0.5³/2 = 0.9375.
 */
fun easeInOut(x: Float): Float = if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).let { it * it * it } / 2f
/** Pop z przestrzeleniem (easeOutBack). */
fun pop(x: Float): Float { if (x <= 0f) return 0f; val c = x - 1f; return 1f + 2.70158f * c * c * c + 1.70158f * c * c }

/** Interpolacja liniowa między dwoma punktami. */
private fun lerpO(a: Offset, b: Offset, f: Float) = Offset(lerp(a.x, b.x, f), lerp(a.y, b.y, f))

/** Odcinek z gradientem od a do b, narysowany do ułamka fraction. */
private fun DrawScope.thread(a: Offset, b: Offset, fraction: Float, width: Float = 3.5.dp.toPx(), alpha: Float = 1f) {
    // A zero or negative fraction draws nothing, so a segment whose window has not started leaves
    // no round-cap dot at a.
    if (fraction <= 0f) return
    // The gradient spans the whole a→b segment while the line stops at the fraction, so a
    // half-drawn thread shows only the threadA-side half of the colours.
    drawLine(
        brush = Brush.linearGradient(listOf(AdPalette.threadA.copy(alpha = alpha), AdPalette.threadB.copy(alpha = alpha)), start = a, end = b),
        start = a, end = lerpO(a, b, fraction), strokeWidth = width, cap = StrokeCap.Round,
    )
}

/** Węzeł: biały dysk z obrysem, którego kolor przechodzi w threadA wraz z reached. */
private fun DrawScope.person(p: Offset, scale: Float, reached: Float = 0f, baseRadius: Float = 9.dp.toPx(), ringColor: Color = AdPalette.ring) {
    // Scale usually comes from pop, so 0 means not shown yet, and an overshoot above 1 briefly
    // enlarges the disc.
    if (scale <= 0f) return
    val r = baseRadius * scale
    drawCircle(Color.White, r, p)
    // The stroke width uses scale capped at 1, so a pop overshoot swells the radius but never
    // thickens the ring past 2.5dp. reached blends the ring from ringColor at 0 to threadA at 1.
    drawCircle(lerpColor(ringColor, AdPalette.threadA, reached), r, p, style = Stroke(width = 2.5.dp.toPx() * scale.coerceAtMost(1f)))
}

/** Miękka poświata: gradient radialny od koloru do przezroczystości. */
private fun DrawScope.glow(p: Offset, radius: Float, color: Color, alpha: Float = 0.45f) {
    // The gradient radius equals the circle radius, so the colour fades to transparent exactly at
    // the edge; callers animate alpha rather than size.
    drawCircle(Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), center = p, radius = radius), radius = radius, center = p)
}

/** Rozchodzący się pierścień; alpha maleje wraz z progress. */
private fun DrawScope.ripple(p: Offset, progress: Float, maxR: Float, color: Color, width: Float = 2.5.dp.toPx()) {
    // Skipped at 0 and at 1 or beyond, so a finished ripple leaves no faint ring behind.
    if (progress <= 0f || progress >= 1f) return
    // The radius eases from 10dp to maxR while alpha falls linearly. At progress 0.5 the ring is
    // 87.5% of the way to maxR, with alpha 0.45.
    drawCircle(color.copy(alpha = (1f - progress) * 0.9f), lerp(10.dp.toPx(), maxR, easeOut(progress)), p, style = Stroke(width = width))
}

/** Etykieta przy węźle po stronie [side] (L/R/T, w innym razie pod węzłem), w odstępie gap. */
private fun DrawScope.nodeLabel(m: TextMeasurer, text: String, node: Offset, side: Char, style: TextStyle, alpha: Float, gap: Float = 16.dp.toPx()) {
    // Returning before measure skips the text layout work for labels that are still invisible.
    if (alpha <= 0f) return
    val layout = m.measure(text, style)
    val w = layout.size.width.toFloat(); val h = layout.size.height.toFloat()
    // tl is the text's top-left corner. 'L' puts the text's right edge gap left of the node, 'R'
    // puts its left edge gap right of it, and 'T' puts its bottom edge gap above it. Any other
    // character, such as 'B', centres the text gap below the node.
    val tl = when (side) {
        'L' -> Offset(node.x - gap - w, node.y - h / 2)
        'R' -> Offset(node.x + gap, node.y - h / 2)
        'T' -> Offset(node.x - w / 2, node.y - gap - h)
        else -> Offset(node.x - w / 2, node.y + gap)
    }
    // Alpha is clamped because callers pass raw prog results, and drawText needs 0..1.
    drawText(layout, topLeft = tl, alpha = alpha.coerceIn(0f, 1f))
}

/** Etykieta wyśrodkowana w punkcie center. */
private fun DrawScope.label(m: TextMeasurer, text: String, center: Offset, style: TextStyle, alpha: Float) {
    if (alpha <= 0f) return
    val layout = m.measure(text, style)
    // Half the measured size is subtracted on each axis so that center becomes the middle of the
    // text box.
    val x = center.x - layout.size.width / 2f; val y = center.y - layout.size.height / 2f
    drawText(layout, topLeft = Offset(x, y), alpha = alpha.coerceIn(0f, 1f))
}

/**
 * Draws text inside a capsule-shaped chip with a soft drop shadow, scaled about its centre so that
 * pop values make it spring in. The box is the measured text plus 28dp in width and 14dp in
 * height. A corner radius of ph/2 turns the short sides into semicircles. Nothing is drawn while
 * alpha or scale is zero or below.
 */
private fun DrawScope.pill(
    m: TextMeasurer,
    text: String,
    center: Offset,
    style: TextStyle,
    alpha: Float,
    scale: Float,
    bg: Color = Color.White,
    border: Color = AdPalette.ring,
) {
    if (alpha <= 0f || scale <= 0f) return
    val layout = m.measure(text, style)
    val pw = layout.size.width + 28.dp.toPx()
    val ph = layout.size.height + 14.dp.toPx()
    // Scaling about center keeps the chip anchored where the caller placed it while it grows,
    // including any overshoot above 1.
    withTransform({ scale(scale, scale, pivot = center) }) {
        val tl = Offset(center.x - pw / 2f, center.y - ph / 2f)
        // The shadow is the same capsule shifted 4dp down in a translucent ink. It is drawn first
        // so the fill covers all of it except the lower edge.
        drawRoundRect(Color(0x1A0E1A33), tl + Offset(0f, 4.dp.toPx()), Size(pw, ph), CornerRadius(ph / 2), alpha = alpha)
        drawRoundRect(bg, tl, Size(pw, ph), CornerRadius(ph / 2), alpha = alpha)
        drawRoundRect(
            border,
            tl,
            Size(pw, ph),
            CornerRadius(ph / 2),
            style = Stroke(1.5f.dp.toPx()),
            alpha = alpha,
        )
        // The text is centred with unscaled layout sizes, and the surrounding transform scales it
        // together with the chip.
        drawText(layout, topLeft = Offset(center.x - layout.size.width / 2f, center.y - layout.size.height / 2f), alpha = alpha)
    }
}

/**
 * Draws a green success badge: a disc of radius 11dp × scale with a white tick. The tick's three
 * points are fractions of that radius, so the tick scales with the disc.
 */
private fun DrawScope.check(p: Offset, scale: Float) {
    if (scale <= 0f) return
    // u is the disc radius; at scale 0.5 the disc is 5.5dp and the tick stroke is 1.1dp.
    val u = 11.dp.toPx() * scale
    drawCircle(AdPalette.ok, u, p)
    val tick = Path().apply {
        moveTo(p.x - u * 0.45f, p.y + u * 0.02f)
        lineTo(p.x - u * 0.10f, p.y + u * 0.38f)
        lineTo(p.x + u * 0.50f, p.y - u * 0.35f)
    }
    drawPath(
        tick,
        Color.White,
        style = Stroke(width = 2.2f.dp.toPx() * scale, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/**
 * Draws a letter icon of 30×21dp times scale, with a shadow, a white body and a threadA outline. A
 * V-shaped flap runs from the two top corners to a tip that open moves upward. When sealed, a
 * padlock sits on the front until the raw open value reaches 0.2.
 */
private fun DrawScope.envelope(center: Offset, scale: Float, sealed: Boolean = false, open: Float = 0f) {
    if (scale <= 0f) return
    val w = 30.dp.toPx() * scale
    val h = 21.dp.toPx() * scale
    val tl = Offset(center.x - w / 2f, center.y - h / 2f)
    drawRoundRect(Color(0x220E1A33), tl + Offset(0f, 3.dp.toPx()), Size(w, h), CornerRadius(4.dp.toPx()))
    drawRoundRect(Color.White, tl, Size(w, h), CornerRadius(4.dp.toPx()))
    drawRoundRect(AdPalette.threadA, tl, Size(w, h), CornerRadius(4.dp.toPx()), style = Stroke(2.dp.toPx()))
    // The flap tip rises from inside the envelope to above it as it opens.
    val flapY = lerp(center.y + h * 0.12f, center.y - h * 1.10f, easeOut(open))
    val flap = Path().apply {
        moveTo(tl.x, tl.y)
        lineTo(center.x, flapY)
        lineTo(tl.x + w, tl.y)
    }
    drawPath(flap, AdPalette.threadA, style = Stroke(width = 2.dp.toPx(), join = StrokeJoin.Round))
    // The padlock is scaled to 0.62 of the envelope and placed 0.18h below the centre, so it stays
    // inside the body.
    if (sealed && open < 0.2f) padlock(Offset(center.x, center.y + h * 0.18f), scale * 0.62f, AdPalette.ink)
}

/**
 * Draws a lock with a body bw × bh. The shackle is the upper half of an ellipse: a stroked arc
 * from 180° sweeping 180°, placed so its ends meet the top of the body. A white dot at c forms the
 * keyhole.
 */
private fun DrawScope.padlock(c: Offset, scale: Float, color: Color) {
    if (scale <= 0f) return
    val bw = 16.dp.toPx() * scale
    val bh = 12.dp.toPx() * scale
    drawArc(
        color,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(c.x - bw * 0.32f, c.y - bh * 0.5f - bw * 0.42f),
        size = Size(bw * 0.64f, bw * 0.84f),
        style = Stroke(2.2f.dp.toPx() * scale),
    )
    // The body is drawn after the shackle, so it covers the lower ends of the arc.
    drawRoundRect(color, Offset(c.x - bw / 2f, c.y - bh / 2f), Size(bw, bh), CornerRadius(3.dp.toPx() * scale))
    drawCircle(Color.White, 1.6f.dp.toPx() * scale, c)
}

/**
 * Blends each channel linearly, alpha included: f 0 gives a and f 1 gives b. person uses it to
 * turn a ring from grey to threadA.
 */
private fun lerpColor(a: Color, b: Color, f: Float): Color =
    Color(lerp(a.red, b.red, f), lerp(a.green, b.green, f), lerp(a.blue, b.blue, f), lerp(a.alpha, b.alpha, f))

// Scatters n dots over the unit square, skipping spots too close to any point in avoid.
private fun crowd(seed: Int, n: Int, avoid: List<Pair<Float, Float>> = emptyList()): List<Dot> {
    // The generator is seeded, so a given seed always gives the same layout; callers wrap the call
    // in remember so the list is built once.
    val r = Random(seed)
    val out = mutableListOf<Dot>()
    // Rejection sampling: candidates are drawn until n are accepted, so the run time grows with
    // how much of the square the avoid zones cover.
    while (out.size < n) {
        val x = r.nextFloat()
        val y = r.nextFloat()
        // The vertical difference is weighted by 1.4, so each excluded zone is an ellipse reaching
        // 0.07 horizontally but only 0.05 vertically, in unit coordinates.
        if (avoid.any { hypot((it.first - x).toDouble(), ((it.second - y) * 1.4f).toDouble()).toFloat() < 0.07f }) continue
        // The radius lies in 1.6..3.4 and is later read as dp.
        out.add(Dot(x, y, 1.6f + r.nextFloat() * 1.8f))
    }
    return out
}

/**
 * Returns the shared text styles as a pair: the strong body style in ink first, then the chip
 * style in a muted tone. Scenes destructure the pair for labels and pills.
 */
@Composable
private fun sceneStyles(): Pair<TextStyle, TextStyle> {
    val body = Hop.t.bodyStrong.copy(color = AdPalette.ink)
    val chip = Hop.t.chip.copy(color = Color(0xFF3A4A63))
    return body to chip
}

// Draws the no-signal scene: the signal bars go dark, yet a message still hops
// from the user through a neighbour to the recipient.
@Composable
fun SceneNoSignal(playing: Boolean, modifier: Modifier = Modifier) {
  // Timeline: the bars grow, fade to outlines and get an X. Then the crowd and three people
  // appear, and the message makes two hops. The clock loops from 6.2 back to 2.6, so the bar
  // collapse plays only once. Reduced motion shows 4.6 s.
  val reduced = Hop.motion.reduced
  val t by rememberSceneTime(playing, 6.2f, 2.6f, 4.6f, reduced)
  val textMeasurer = rememberTextMeasurer()
  val (labelStyle, _) = sceneStyles()
  // remember has no keys, so the same dots are kept for as long as this composable stays in
  // composition.
  val dots =
    remember { crowd(3, 34, listOf(0.2f to 0.74f, 0.5f to 0.84f, 0.8f to 0.62f, 0.5f to 0.20f)) }

  Canvas(
    modifier =
      modifier
        .fillMaxSize()
        .clipToBounds()
        .semantics {
          contentDescription = tr(
            "Kreski zasięgu gasną. Mimo to wiadomość przechodzi od Ciebie przez Gosię do Oli."
          )
        }
  ) {
    val w = size.width
    val h = size.height
    val barW = 13.dp.toPx()
    val barGap = 8.dp.toPx()
    // Bar heights rise by 11dp from 16dp to 49dp.
    val heights = listOf(16, 27, 38, 49).map { it.dp.toPx() }
    // Centres four bars plus three gaps horizontally, then shifts the group 10dp left to leave
    // room for the X mark on its right.
    val groupStart = w / 2 - (barW * 4 + barGap * 3) / 2 - 10.dp.toPx()
    // groupY is the shared baseline, and the bars grow upward from it.
    val groupY = h * 0.30f

    for (i in 0 until 4) {
      // Each bar starts 0.12 s after the previous one: bar 0 grows over 0.10–0.45 s and bar 3 over
      // 0.46–0.81 s.
      val stagger = 0.12f * i
      val growth = pop(prog(t, 0.10f + stagger, stagger + 0.45f))
      val full = heights[i] * growth
      // The fade order is reversed: the tallest bar (i 3) fades over 1.0–1.3 s and the shortest
      // over 1.48–1.78 s.
      val fan = prog(t, 1.0f + (3 - i) * 0.16f, 1.3f + (3 - i) * 0.16f)
      val topLeft = Offset(groupStart + i * (barW + barGap), groupY - full)
      if (full > 0f) {
        // The solid fill at alpha 1 − fan and the outline at alpha fan crossfade each bar from
        // filled to an empty outline.
        drawRoundRect(
          AdPalette.ink.copy(alpha = 1f - fan),
          topLeft,
          Size(barW, full),
          cornerRadius = CornerRadius(4.dp.toPx())
        )
        if (fan > 0f) {
          drawRoundRect(
            AdPalette.dot,
            topLeft,
            Size(barW, full),
            cornerRadius = CornerRadius(4.dp.toPx()),
            style = Stroke(width = 2.dp.toPx()),
            alpha = fan,
          )
        }
      }
    }
    // The X pops in over 1.8–2.15 s, after the last bar has started fading.
    val xFade = pop(prog(t, 1.8f, 2.15f))
    if (xFade > 0f) {
      // The X sits one bar-step past the last bar, near the top of the tallest bar.
      val xc = Offset(groupStart + 4 * (barW + barGap) + 8.dp.toPx(), groupY - heights[3] + 8.dp.toPx())
      val r = 8.dp.toPx() * xFade
      drawLine(
        AdPalette.ink,
        xc + Offset(-r, -r),
        xc + Offset(r, r),
        3.dp.toPx(),
        cap = StrokeCap.Round
      )
      drawLine(
        AdPalette.ink,
        xc + Offset(r, -r),
        xc + Offset(-r, r),
        3.dp.toPx(),
        cap = StrokeCap.Round
      )
    }
    for ((i, d) in dots.withIndex()) {
      // The dots appear one after another, 0.01 s apart, each fading in over 0.4 s from 2.0 s on.
      val a = prog(t, 2.0f + i * 0.01f, 2.4f + i * 0.01f)
      if (a > 0f)
        drawCircle(
          AdPalette.dot.copy(alpha = a),
          radius = d.r.dp.toPx(),
          center = Offset(d.x * w, h * 0.45f + d.y * h * 0.55f),
        )
    }

    // Node positions as canvas fractions: the start is lower left, the middle is lowest and the
    // end is higher right.
    val src = Offset(w * 0.20f, h * 0.74f)
    val mid = Offset(w * 0.50f, h * 0.86f)
    val dst = Offset(w * 0.80f, h * 0.62f)
    // The hops run back to back, the first over 2.8–3.3 s and the second over 3.3–3.8 s, each
    // eased in and out.
    val hop1 = easeInOut(prog(t, 2.8f, 3.3f))
    val hop2 = easeInOut(prog(t, 3.3f, 3.8f))

    thread(src, mid, hop1)
    thread(mid, dst, hop2)
    // The glow follows the moving head only while a hop is in progress, so no glow rests at either
    // end.
    if (hop1 in 0.01f..0.99f)
      glow(lerpO(src, mid, hop1), 18.dp.toPx(), AdPalette.threadB, alpha = 0.8f)
    if (hop2 in 0.01f..0.99f)
      glow(lerpO(mid, dst, hop2), 18.dp.toPx(), AdPalette.threadB, alpha = 0.8f)
    // The arrival ripple runs for 1 s from the moment the second hop finishes.
    ripple(dst, prog(t, 3.8f, 4.8f), 46.dp.toPx(), AdPalette.threadA)

    val origin = prog(t, 2.2f, 2.6f)
    glow(src, 26.dp.toPx(), AdPalette.threadB, alpha = origin * 0.35f)
    // The sender's ring is always fully reached. The other two rings switch on only when the hop
    // into them completes.
    person(src, pop(prog(t, 2.2f, 2.55f)), 1.0f)
    person(mid, pop(prog(t, 2.35f, 2.7f)), if (hop1 >= 1f) 1.0f else 0f)
    person(dst, pop(prog(t, 2.5f, 2.85f)), if (hop2 >= 1f) 1.0f else 0f)

    nodeLabel(textMeasurer, tr("Ty"), src, 'T', labelStyle, prog(t, 2.4f, 2.8f))
    nodeLabel(textMeasurer, "Gosia", mid, 'L', labelStyle, prog(t, 2.55f, 2.95f))
    nodeLabel(textMeasurer, "Ola", dst, 'T', labelStyle, prog(t, 2.7f, 3.1f))
    // The tick sits below and to the right of the destination and pops at 3.9 s, just after the
    // second hop ends.
    check(dst + Offset(14.dp.toPx(), 12.dp.toPx()), pop(prog(t, 3.9f, 4.25f)))
  }
}

/**
 * Positions are fractions of the canvas size. The spoken description in SceneHops lists the same
 * names and hop count.
 */
private val hopPath = listOf(
    Triple(0.10f, 0.62f, "Ty"),
    Triple(0.30f, 0.46f, "Gosia"),
    Triple(0.50f, 0.62f, "nieznajomy"),
    Triple(0.70f, 0.46f, "Ewa"),
    Triple(0.90f, 0.62f, "Bartek"),
    Triple(0.97f, 0.86f, "Darek"),
)

/** A message hops through a crowd of phones, person to person, until it arrives. */
@Composable
fun SceneHops(active: Boolean, modifier: Modifier = Modifier) {
    // Timeline: the crowd fades in, then five legs of 0.5 s each run from 1.0 s, and the arrival
    // effects start at 3.5 s. The 6.6 s cycle loops back to 1.0, so the crowd fade plays only
    // once. Reduced motion shows 4.4 s.
    val reduced = Hop.motion.reduced
    val cycle = 6.6f
    val t by rememberSceneTime(active, cycle, 1f, 4.4f, reduced)
    val tm = rememberTextMeasurer()
    val (labelSt, tinySt) = sceneStyles()
    // The crowd keeps clear of every hopPath stop, so no crowd dot is drawn under a person.
    val scatter = remember { crowd(11, 120, hopPath.map { it.first to it.second }) }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics {
                contentDescription = tr(
                    "Tłum telefonów. Wiadomość przeskakuje: Ty, Gosia, nieznajomy, Ewa, Bartek, Darek. Pięć przeskoków, dotarła.",
                )
            },
    ) {
        val w = size.width; val h = size.height
        // The stops are converted from fractions to pixels on every draw, so the layout follows
        // the canvas size.
        val pts = hopPath.map { Offset(it.first * w, it.second * h) }

        scatter.forEachIndexed { i, d ->
            val s = prog(t, i * 0.006f, i * 0.006f + 0.35f)
            // Dots fade in 6 ms apart and grow from 60% to full radius as they fade in. The last
            // of the 120 dots finishes at about 1.07 s.
            if (s > 0f) drawCircle(AdPalette.dot.copy(alpha = s), (0.6f + s * 0.4f) * d.r.dp.toPx(), Offset(d.x * w, d.y * h))
        }

        val msgStart = 1.0f
        val segDur = 0.5f
        // segAt(i) is when the message reaches stop i: 1.0 s for the sender, then 1.5, 2.0, 2.5,
        // 3.0 and 3.5 s.
        fun segAt(i: Int) = msgStart + i * segDur
        // Segment i runs from segAt(i) to segAt(i+1); six stops give five segments.
        for (i in 0 until pts.size - 1) {
            val k = easeInOut(prog(t, segAt(i), segAt(i + 1)))
            thread(pts[i], pts[i + 1], k)
            if (k in 0.01f..0.99f) glow(lerpO(pts[i], pts[i + 1], k), 20.dp.toPx(), AdPalette.threadB, 0.85f)
        }
        glow(pts[0], 28.dp.toPx(), AdPalette.threadB, prog(t, 0.5f, 0.9f) * 0.4f)

        hopPath.forEachIndexed { i, p ->
            val pEnter = if (i == 0) prog(t, 0.55f, 0.9f) else prog(t, segAt(i) - 0.25f, segAt(i) + 0.10f)
            val pop = pop(pEnter)
            // Ring lights up once the message has reached this person.
            val ring = if (t >= segAt(i)) 1f else 0f
            person(pts[i], pop, ring)
            // hopSides is indexed per stop, so it needs one character for each hopPath entry or
            // this throws.
            nodeLabel(tm, p.third, pts[i], hopSides[i], labelSt, pEnter)
        }

        // recv = segAt(5) = 3.5 s, the moment the message reaches the last of the six stops.
        val recv = segAt(pts.size - 1)
        ripple(pts.last(), prog(t, recv, recv + 1.0f), 50.dp.toPx(), AdPalette.threadA)
        val chipX = pts.last().x + 14.dp.toPx(); val chipY = pts.last().y + 12.dp.toPx()
        // The tick pops over 3.6–3.95 s. The summary pill then fades in over 3.7–4.0 s and scales
        // over 3.7–4.1 s.
        check(Offset(chipX, chipY), pop(prog(t, recv + 0.10f, recv + 0.45f)))

        pill(
            tm, tr("5 przeskoków · dotarła"),
            Offset(w * 0.5f, h * 0.95f), tinySt,
            alpha = prog(t, recv + 0.20f, recv + 0.5f),
            scale = pop(prog(t, recv + 0.2f, recv + 0.6f)),
        )
    }
}

/** A message waits queued at Gosia and is passed on once Ola appears. */
@Composable
fun SceneWaits(active: Boolean, modifier: Modifier = Modifier) {
    // The 7.4 s cycle loops to 0, so the whole sequence repeats, crowd fade included. Reduced
    // motion shows 5.6 s.
    val reduced = Hop.motion.reduced
    val cycle = 7.4f
    // The State itself is kept and passed to sceneWaitsCanvas, which reads its value while
    // drawing.
    val time = rememberSceneTime(active, cycle, 0f, 5.6f, reduced)
    val t by time
    val tm = rememberTextMeasurer()
    val (labelSt, tinySt) = sceneStyles()

    // The seeded crowd keeps clear of the three fixed node positions.
    val scatter = remember {
        crowd(21, 26, listOf(0.15f to 0.6f, 0.5f to 0.42f, 0.85f to 0.6f))
    }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics {
                contentDescription = tr(
                    "Wiadomość dociera do Gosi i czeka u niej w kolejce. Gdy pojawia się Ola, Gosia przekazuje ją dalej.",
                )
            },
    ) {
        val w = size.width; val h = size.height

        // static crowd
        scatter.forEachIndexed { i, d ->
            val s = prog(t, i * 0.006f, i * 0.006f + 0.35f)
            if (s > 0f) drawCircle(AdPalette.dot.copy(alpha = s), d.r.dp.toPx(), Offset(d.x * w, d.y * h))
        }
        sceneWaitsCanvas(scatter, tm, labelSt, tinySt, time, this)
    }
}

/**
 * Shows a sealed letter passed through two relays. The clock runs to 6.8 s and loops back to 1 s;
 * reduced motion shows 5 s. The State is handed to drawSceneSealed unread, and its value is read
 * there during drawing.
 */
@Composable
fun SceneSealed(active: Boolean, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val t = rememberSceneTime(active, 6.8f, 1f, 5f, reduced)
    val m = rememberTextMeasurer()
    val (labelSt, numSt) = sceneStyles()
    Canvas(modifier.fillMaxSize().clipToBounds().semantics {
        this.contentDescription =
            tr("Zamknięta koperta z kłódką przechodzi przez dwa obce telefony. Otwiera się dopiero u adresata.")
    }) {
        drawSceneSealed(m, labelSt, numSt, t)
    }
}

// Scena oczekiwania: koperta czeka u koleżanki, aż adresatka wejdzie w zasięg.
private fun sceneWaitsCanvas(
    dots: List<Dot>, m: TextMeasurer, labelSt: TextStyle, numSt: TextStyle, t: State<Float>, d: DrawScope,
): Unit = with(d) {
    // Sender at left, the holder where the message waits above the centre, and the recipient at
    // right, all as canvas fractions.
    val w = d.size.width; val h = d.size.height
    val ty = Offset(w * 0.15f, h * 0.62f)
    val helper = Offset(w * 0.50f, h * 0.44f)
    val adresatka = Offset(w * 0.85f, h * 0.62f)

    // kropki w tle
    dots.forEach { dot ->
        d.drawCircle(AdPalette.dot.copy(alpha = prog(t.value, 0f, 0.5f) * 0.55f), radius = dot.r.dp.toPx(),
            center = Offset(dot.x * w, dot.y * h))
    }

    // The delivery ripple runs over 5.3–6.3 s, starting as the second pass ends.
    val delivered = prog(t.value, 5.3f, 6.3f)            // koperta dociera do adresatki
    // The placeholder fades in over 0.5–0.9 s and out over 3.9–4.2 s. The product is 1 between 0.9
    // and 3.9 s and 0 outside 0.5–4.2 s.
    val heldBack = prog(t.value, 0.5f, 0.9f) * (1f - prog(t.value, 3.9f, 4.2f))

    // Puste, przerywane miejsce adresatki — „nikogo", dopóki nie wejdzie w zasięg
    if (heldBack > 0f) {
        d.drawCircle(AdPalette.dot.copy(alpha = heldBack), radius = 12.dp.toPx(), center = adresatka,
            style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))))
    }
    // The caption uses heldBack too, so it fades together with the dashed circle.
    d.label(m, "nikogo", adresatka + Offset(0f, 26.dp.toPx()), labelSt.copy(color = AdPalette.ink2), heldBack)

    // 1) Ty → koleżanka
    val pass1 = easeInOut(prog(t.value, 0.90f, 1.60f))
    // The first pass, from sender to holder, runs over 0.9–1.6 s.
    d.thread(ty, helper, pass1)
    // Adresatka wchodzi spoza ekranu na swoje miejsce
    val bounceBack = easeOut(prog(t.value, 3.4f, 4.4f))
    // The recipient slides in from beyond the right edge, lower down at (1.1w, 0.82h), over
    // 3.4–4.4 s, easing out as it arrives.
    val olaPos = lerp(Offset(w * 1.1f, h * 0.82f), adresatka, bounceBack)

    // 2) koleżanka → adresatka
    val pass2 = easeInOut(prog(t.value, 4.6f, 5.3f))
    // The second pass runs over 4.6–5.3 s and targets olaPos, which has reached its final spot by
    // then.
    d.thread(helper, olaPos, pass2)

    // 3) obracająca się przerywana obręcz wokół koleżanki, póki koperta czeka
    val lockUp = prog(t.value, 1.6f, 2.0f) * (1f - prog(t.value, 4.6f, 5.0f))
    // The ring fades in over 1.6–2.0 s, just after the first pass, and out over 4.6–5.0 s, as the
    // second pass starts.
    if (lockUp > 0f) {
        // The ring turns 70° per second around the holder.
        val spin = t.value * 70f
        d.withTransform({ rotate(spin, helper) }) {
            d.drawCircle(AdPalette.amber.copy(alpha = lockUp), radius = 22.dp.toPx(), center = helper,
                style = Stroke(width = 2.5f.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))))
        }
    }

    // Postacie
    d.person(ty, pop(prog(t.value, 0.10f, 0.45f)), 1f)
    // The holder's ring turns reached once the first pass completes.
    d.person(helper, pop(prog(t.value, 0.25f, 0.60f)), if (pass1 >= 1f) 1f else 0f)
    // The recipient is drawn only once it starts moving in. Its scale stays at 1 because it slides
    // in rather than pops.
    if (bounceBack > 0f)
        d.person(olaPos, 1f, if (pass2 >= 1f) 1f else 0f)

    // 'B' is not one of L/R/T, so these labels fall to nodeLabel's default and sit below their
    // node.
    d.nodeLabel(m, tr("Ty"), ty, 'B', labelSt, prog(t.value, 0.30f, 0.70f))
    // The 56dp gap keeps this label above the 22dp ring and the lifted envelope.
    d.nodeLabel(m, "Gosia", helper, 'T', labelSt, prog(t.value, 0.45f, 0.85f), gap = 56.dp.toPx())
    d.nodeLabel(m, "Ola", olaPos, 'B', labelSt, bounceBack)

    // The pill sits 70dp below the holder. Its alpha follows lockUp, so it leaves together with
    // the ring.
    d.pill(m, tr("czeka w kolejce"), Offset(helper.x, helper.y + 70.dp.toPx()),
        numSt.copy(color = AdPalette.amber), lockUp, pop(prog(t.value, 1.7f, 2.1f)))

    // Koperta
    val ep = when {
        // Before 0.9 s there is no envelope.
        t.value < 0.90f -> null
        // The first leg is used until pass2 turns positive. After that the envelope follows
        // helper→olaPos.
        pass2 <= 0f -> {
            // Z dłoni Ty → koleżanka
            lerp(ty, helper, pass1) + Offset(0f, -2.dp.toPx())
        }
        else -> lerp(helper, olaPos, pass2)
    }
    if (ep != null) {
        // Czekająca koperta unosi się nad koleżanką
        val off = if (pass1 >= 1f && pass2 <= 0f) -36.dp.toPx() * prog(t.value, 1.6f, 1.9f) else 0f
        // The envelope pops in over 0.9–1.2 s and shrinks away over 5.3–5.5 s, after delivery.
        d.envelope(ep + Offset(0f, off), pop(prog(t.value, 0.9f, 1.2f)) * (1f - prog(t.value, 5.3f, 5.5f)))
    }

    // Doręczenie u adresatki
    d.ripple(adresatka, delivered, 46.dp.toPx(), AdPalette.threadA)
    // The tick sits above and to the right of the recipient's final spot and pops over 5.35–5.7 s.
    d.check(adresatka + Offset(14.dp.toPx(), -12.dp.toPx()), pop(prog(t.value, 5.35f, 5.7f)))
}

// A sealed letter passed along a chain of four people; the two in the middle
// get a padlock badge once the letter has gone through them.
private fun DrawScope.drawSceneSealed(
    measurer: TextMeasurer,
    style: TextStyle,
    noteStyle: TextStyle,
    state: State<Float>
) {
    // The delegate reads state.value at each use, inside drawing.
    val t by state
    val w = size.width
    val rowY = size.height * 0.58f
    // Four people sit on one row at 58% height, spaced across the width.
    val people = listOf(0.1f, 0.37f, 0.63f, 0.9f).map { Offset(it * w, rowY) }
    for (i in 0 until 3) {
        // The connecting threads draw over 0.2–0.45, 0.45–0.7 and 0.7–0.95 s, before the letter
        // moves.
        val start = i * 0.25f
        thread(people[i], people[i + 1], easeInOut(prog(t, 0.2f + start, start + 0.45f)), alpha = 0.9f)
    }
    // Time windows in which the letter travels from one person to the next.
    val hops = listOf(1.1f to 1.8f, 2.1f to 2.8f, 3.1f to 3.8f)
    // The letter rests at each person between windows and eases along the line during them. At t
    // 1.45, prog gives 0.5 and easeInOut gives 0.5, so the letter is halfway between the first two
    // people.
    val letterAt = when {
        t < hops[0].first -> people[0]
        t < hops[0].second -> lerpO(people[0], people[1], easeInOut(prog(t, hops[0].first, hops[0].second)))
        t < hops[1].first -> people[1]
        t < hops[1].second -> lerpO(people[1], people[2], easeInOut(prog(t, hops[1].first, hops[1].second)))
        // From 3.1 s on, the last branch applies. Past 3.8 s prog clamps to 1, so the letter stays
        // at the last person.
        t < hops[2].first -> people[2]
        else -> lerpO(people[2], people[3], easeInOut(prog(t, hops[2].first, hops[2].second)))
    }
    people.forEachIndexed { i, c ->
        val relay = i == 1 || i == 2
        val delay = i * 0.12f
        // The people pop in 0.12 s apart.
        val scale = pop(prog(t, delay + 0.05f, delay + 0.4f))
        // Sender, and the last person once the letter has arrived.
        val highlight = if (i == 0 || (i == 3 && t >= 3.8f)) 1f else 0f
        person(c, scale, highlight)
        if (relay) {
            // Each relay's badge is tied to the end of the hop that brings the letter to it: 1.8 s
            // for the first relay and 2.8 s for the second.
            val passedAt = (if (i == 1) hops[0] else hops[1]).second
            // The badge pops from 0.05 s before that moment until 0.3 s after it.
            val lock = pop(prog(t, passedAt - 0.05f, passedAt + 0.3f))
            if (lock > 0f) {
                // The badge background is a white disc with a light outline, 44dp above the
                // person. The padlock is drawn 1dp lower than the disc's centre.
                drawCircle(Color.White, 15.dp.toPx() * lock, c + Offset(0f, -44.dp.toPx()))
                drawCircle(
                    Color(0xFFE4E9F1), 15.dp.toPx() * lock, c + Offset(0f, -44.dp.toPx()),
                    style = Stroke(1.5.dp.toPx())
                )
                padlock(c + Offset(0f, -43.dp.toPx()), lock, AdPalette.ink2)
            }
        }
    }
    // The labels sit 26dp below each person and fade in 0.1 s apart.
    label(measurer, tr("Ty"), people[0] + Offset(0f, 26.dp.toPx()), style, prog(t, 0.2f, 0.6f))
    label(
        measurer, "obcy", people[1] + Offset(0f, 26.dp.toPx()),
        style.copy(color = AdPalette.ink2), prog(t, 0.3f, 0.7f)
    )
    label(
        measurer, "obcy", people[2] + Offset(0f, 26.dp.toPx()),
        style.copy(color = AdPalette.ink2), prog(t, 0.4f, 0.8f)
    )
    label(measurer, "Ola", people[3] + Offset(0f, 26.dp.toPx()), style, prog(t, 0.5f, 0.9f))
    // The envelope opens over 3.9–4.3 s. Its padlock disappears once the raw open value reaches
    // 0.2, at about 3.98 s.
    val open = prog(t, 3.9f, 4.3f)
    // The envelope pops in over 0.8–1.1 s and shrinks to zero over 4.6–4.8 s, after it has opened.
    envelope(letterAt, pop(prog(t, 0.8f, 1.1f)) * (1f - prog(t, 4.6f, 4.8f)), true, open)
    val replyScale = pop(prog(t, 4.4f, 4.8f))
    // The reply bubble appears above the row at 4.4 s, as the envelope starts to vanish.
    pill(
        measurer, tr("Cześć! Jestem przy scenie B"),
        Offset(0.62f * w, rowY - 80.dp.toPx()), style, prog(t, 4.4f, 4.6f), replyScale
    )
    // The note pill appears over 2.0–2.4 s, while the letter rests at the first relay.
    pill(
        measurer, tr("nie widzą treści"),
        Offset(w * 0.5f, rowY + 70.dp.toPx()), noteStyle, prog(t, 2.0f, 2.3f), pop(prog(t, 2.0f, 2.4f))
    )
}

/**
 * Draws a night skyline whose windows go dark. A held SOS button then charges and sends red rings
 * that light up nearby points. The 9 s clock loops from 3.2, so the blackout and the charge play
 * once while the rings repeat; reduced motion shows 5.4 s. The buildings and points are seeded,
 * remembered layouts, handed to sceneSosDraw together with the unread State.
 */
@Composable
fun SceneSos(visible: Boolean, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val time = rememberSceneTime(visible, 9f, 3.2f, 5.4f, reduced)
    val measurer = rememberTextMeasurer()
    val pillStyle = Hop.t.sosButton.copy(color = Color.White, fontSize = Hop.t.titleL.fontSize)
    val captionStyle = Hop.t.bodyStrong.copy(color = Color(0xFFE8EEF8))
    val tagStyle = Hop.t.chip.copy(color = Color(0xFFC9D6EA))
    // City skyline in unit coordinates: buildings side by side, each with a grid of windows.
    val buildings = remember {
        // With a fixed seed the skyline is the same every time.
        val rng = kotlin.random.Random(5)
        buildList {
            // Starts slightly left of 0 and continues until past 1.02, so the row of buildings
            // covers both edges.
            var x = -0.02f
            while (x < 1.02f) {
                // Widths are 0.07–0.15 and heights 0.12–0.34 of the canvas.
                val w = 0.07f + rng.nextFloat() * 0.08f
                val h = 0.12f + rng.nextFloat() * 0.22f
                // windows: (offset within building, random seed)
                val windows = buildList {
                    // Window rows are 0.035 apart starting at 0.025, and columns 0.022 apart
                    // starting at 0.012. The loop limits keep windows inside the building's
                    // outline.
                    var wy = 0.025f
                    while (wy < h - 0.02f) {
                        var wxp = 0.012f
                        while (wxp < w - 0.015f) {
                            // The second value is a random 0..1 for each window, read later as
                            // brightness to decide when that window goes dark.
                            add(Offset(wxp, wy) to rng.nextFloat())
                            wxp += 0.022f
                        }
                        wy += 0.035f
                    }
                }
                add(Building(x, w, h, windows))
                // A gap of 0.008 separates neighbouring buildings.
                x += w + 0.008f
            }
        }
    }
    // Points scattered on a flattened ring around the centre.
    val sparks = remember {
        val rng = kotlin.random.Random(9)
        // 14 points at random angles and distances of 0.22–0.48, with y squashed by 0.8.
        List(14) {
            val ang = rng.nextFloat() * PI.toFloat() * 2f
            val d = 0.22f + rng.nextFloat() * 0.26f
            Offset(cos(ang) * d, sin(ang) * d * 0.8f)
        }
    }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics {
                contentDescription = tr(
                    "Noc, w mieście gaśnie prąd. Przycisk SOS przytrzymany przez 2 sekundy " +
                        "wysyła czerwone fale do ludzi w pobliżu."
                )
            }
    ) {
        sceneSosDraw(buildings, sparks, measurer, captionStyle, pillStyle, tagStyle, time, this)
    }
}

/**
 * Draws the SOS scene: buildings and lit windows, red rings from the button, points that light up
 * once reached, two name labels, and the button with its hold-progress arc. The reach radius
 * worked out from the rings decides which points and labels are lit, so the rings are handled
 * before them.
 */
private fun sceneSosDraw(
    buildings: List<Building>,
    sparks: List<Offset>,
    measurer: TextMeasurer,
    captionStyle: TextStyle,
    pillStyle: TextStyle,
    tagStyle: TextStyle,
    time: State<Float>,
    canvas: DrawScope,
) {
    with(canvas) {
        val w = canvas.size.width
        val h = canvas.size.height
        // The button's centre is the horizontal middle, 40% of the way down.
        val origin = Offset(w / 2, 0.4f * h)

        for (building in buildings) {
            // Buildings stand on the bottom edge, so their top is h minus their pixel height.
            val top = h - building.h * h
            canvas.drawRect(
                AdPalette.building,
                topLeft = Offset(building.x * w, top),
                size = Size(building.w * w, building.h * h),
            )
            for ((windowPos, brightness) in building.windows) {
                // Each window turns off over 0.1 s starting at 0.2 + 0.9 × brightness; a window
                // with brightness 0.5 goes dark over 0.65–0.75 s.
                val fade = prog(sceneSosTime(time), brightness * 0.9f + 0.2f, brightness * 0.9f + 0.3f)
                // Windows with brightness above 0.9 stay lit the whole time.
                val t = if (brightness > 0.9f) 1f else 1f - fade
                if (t <= 0f) continue
                canvas.drawRect(
                    AdPalette.window.copy(alpha = 0.85f * t),
                    topLeft = Offset((building.x + windowPos.x) * w, top + windowPos.y * h),
                    size = Size(0.010f * w, 0.016f * h),
                )
            }
        }

        // Radius the alert has reached so far; only dots inside it are highlighted.
        var reachPx = w * 0.62f
        // The rings start 3 s in, the moment the charge arc completes.
        val ringsT = sceneSosTime(time) - 3f
        if (ringsT > 0f) {
            var reached = 0f
            for (i in 0 until 3) {
                // Three rings start 0.6 s apart, and each takes 1.8 s to expand.
                val delay = i * 1.8f / 3
                val te = (ringsT - delay) / 1.8f
                if (te < 0f) continue
                // te % 1 makes each ring repeat every 1.8 s.
                val t = te % 1f
                canvas.ripple(origin, t, reachPx, AdPalette.red, 4.dp.toPx())
                // The first pass of each ring widens the reach; later passes only repeat the ripple.
                if (ringsT - delay < 1.8f) {
                    // reached is the largest radius among rings still on their first pass. At
                    // ringsT 0.9, ring 0 has te 0.5 and easeOut gives 0.875, so the reach is 10dp
                    // + 0.875 × (0.62w − 10dp).
                    reached = max(reached, lerp(10.dp.toPx(), reachPx, easeOut(t)))
                }
            }
            // From ringsT 1.8 on, the reach stays at the full 0.62w. Looping back to 3.2 s gives
            // ringsT 0.2, so the reach regrows on every loop.
            if (ringsT < 1.8f) reachPx = reached
        } else {
            // Before the rings start, nothing counts as reached.
            reachPx = 0f
        }

        for ((i, d) in sparks.withIndex()) {
            // Both offsets are scaled by the width, so the ring of points keeps its shape on any
            // aspect ratio.
            val p = origin + Offset(d.x * w, d.y * w)
            // The point's pixel distance from the button is compared with the same radius the
            // first ring grows to.
            val hit = hypot(p.x - origin.x, p.y - origin.y) <= reachPx
            // The dim dots fade in from 0.6 s on, 0.04 s apart.
            val a = prog(sceneSosTime(time), 0.6f + i * 0.04f, 1.0f + i * 0.04f)
            canvas.drawCircle(Color(0xFF2A3A58).copy(alpha = a), 4.dp.toPx(), p)
            if (hit) {
                canvas.glow(p, 16.dp.toPx(), AdPalette.red, 0.6f)
                canvas.drawCircle(Color.White, 6.dp.toPx(), p)
                canvas.drawCircle(AdPalette.red, 6.dp.toPx(), p, style = Stroke(2.5f.dp.toPx()))
            }
        }

        // A negative y means above the button. The rightmost and leftmost of those points carry
        // the two labels; if none lies above, the first two points are used.
        val upperSparks = sparks.filter { it.y < -0.05f }
        val rightSpark = upperSparks.maxByOrNull { it.x } ?: sparks[0]
        val leftSpark = upperSparks.minByOrNull { it.x } ?: sparks[1]

        val p1 = origin + Offset(rightSpark.x * w, rightSpark.y * w)
        val p2 = origin + Offset(leftSpark.x * w, leftSpark.y * w)
        // Each label is shown only while its point is within reach, so the names appear as the
        // first ring passes them.
        canvas.label(measurer, "Marta", p1 + Offset(0f, -20.dp.toPx()), captionStyle, if (hypot(p1.x - origin.x, p1.y - origin.y) <= reachPx) 1f else 0f)
        canvas.label(measurer, "Kuba", p2 + Offset(0f, -20.dp.toPx()), captionStyle, if (hypot(p2.x - origin.x, p2.y - origin.y) <= reachPx) 1f else 0f)

        // The button pops in over 0.6–1.0 s, and the hold arc fills over 1.1–3.0 s.
        val armed = prog(sceneSosTime(time), 0.6f, 1.0f)
        val charge = prog(sceneSosTime(time), 1.1f, 3.0f)
        val springs = pop(armed)
        canvas.glow(origin, 90.dp.toPx(), AdPalette.red, 0.45f * springs)
        canvas.drawCircle(AdPalette.red, 50.dp.toPx() * springs, origin)
        // The track ring and the arc are drawn only once the button's pop has passed half.
        if (springs > 0.5f) {
            canvas.drawCircle(Color.White.copy(alpha = 0.25f), 60.dp.toPx(), origin, style = Stroke(5.dp.toPx()))
            // The arc starts at the top (−90°) and sweeps clockwise with charge, closing the
            // circle at 3.0 s.
            canvas.drawArc(
                Color.White,
                startAngle = -90f,
                sweepAngle = 360f * charge,
                useCenter = false,
                topLeft = origin - Offset(60.dp.toPx(), 60.dp.toPx()),
                size = Size(120.dp.toPx(), 120.dp.toPx()),
                style = Stroke(5.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        canvas.label(measurer, "SOS", origin, pillStyle, prog(sceneSosTime(time), 0.8f, 1.1f))
        // The status text switches at 3 s, when the rings begin.
        val status = if (sceneSosTime(time) < 3f) tr("przytrzymaj 2 s") else tr("wysłany")
        canvas.label(measurer, status, origin + Offset(0f, 82.dp.toPx()), tagStyle, prog(sceneSosTime(time), 1.1f, 1.4f))
    }
}

/**
 * Shows the user's node at the centre, linked to six people around it over a faint crowd, with the
 * name in a pill. The clock runs to 4 s and loops from 2; reduced motion shows 2 s. The name is
 * passed on unchanged; drawSceneYou trims it and supplies a fallback.
 */
@Composable
fun SceneYou(autoPlay: Boolean, name: String, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val time = rememberSceneTime(autoPlay, 4f, 2f, 2f, reduced)
    val measurer = rememberTextMeasurer()
    val style = Hop.t.titleS.copy(color = AdPalette.ink)
    // The crowd keeps clear of the centre, where the user's node sits.
    val crowd = remember { crowd(seed = 31, n = 40, avoid = listOf(0.5f to 0.5f)) }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics(mergeDescendants = false) { contentDescription = tr("Twój telefon w środku sieci, podpisany Twoim imieniem.") },
    ) { drawSceneYou(crowd, reduced, measurer, name, style, time) }
}

/** Draws the "you" scene: the user in the center, linked to six people around, over a faint crowd. */
private fun DrawScope.drawSceneYou(
    dots: List<Dot>,
    reduceMotion: Boolean,
    measurer: TextMeasurer,
    displayName: String,
    pillStyle: TextStyle,
    time: State<Float>,
) {
    val width = size.width
    val height = size.height
    val center = Offset(width / 2f, height * 0.50f)

    // The crowd fades up to half alpha over 0–0.6 s.
    for (dot in dots) {
        drawCircle(
            AdPalette.dot.copy(alpha = prog(time.value, 0.0f, 0.6f) * 0.5f),
            dot.r.dp.toPx(), Offset(dot.x * width, dot.y * height),
        )
    }

    val anchors = List(6) { i ->
        val angle = i * Math.PI / 3 + -Math.PI / 2 + 0.3
        // The horizontal radius is 0.34 of the width and the vertical one 0.34 of the height, so
        // on a non-square canvas the anchors lie on an ellipse.
        Offset(
            center.x + (kotlin.math.cos(angle) * width * 0.34f).toFloat(),
            center.y + (kotlin.math.sin(angle) * height * 0.34f).toFloat(),
        )
    }

    anchors.forEachIndexed { i, anchor ->
        val arrive = prog(time.value, 0.5f + i * 0.12f, 0.9f + i * 0.12f)
        // Threads start 0.12 s apart and are drawn 2.5dp wide at 70% alpha, lighter than the
        // message lines in the other scenes.
        thread(center, anchor, easeOut(arrive), 2.5.dp.toPx(), 0.7f)

        // Each anchor node pops in 0.2 s after its thread starts.
        val dot = pop(prog(time.value, 0.7f + i * 0.12f, 1.0f + i * 0.12f))
        person(anchor, dot, 1f, 7.dp.toPx())
    }

    // Reduced motion leaves out the repeating ripple.
    if (!reduceMotion) {
        // The ripple repeats every 2 s after t 1. The clock jumps from 4 to 2, and (3 % 2)/2 and
        // (1 % 2)/2 both give 0.5, so the ripple carries on without a jump across the loop.
        val loop = (((time.value - 1.0f).coerceAtLeast(0f)) % 2.0f) / 2.0f
        if (time.value > 1.0f) ripple(center, loop, 70.dp.toPx(), AdPalette.threadB)
    }
    glow(center, 46.dp.toPx(), AdPalette.threadB, 0.5f * prog(time.value, 0f, 0.5f))
    // The centre node is larger (15dp), and its inner dot pops in over 0.3–0.6 s.
    person(center, pop(prog(time.value, 0.05f, 0.45f)), 1f, 15.dp.toPx())
    val coreR = 6.dp.toPx() * pop(prog(time.value, 0.3f, 0.6f))
    drawCircle(AdPalette.threadA, coreR, center)

    // A name that is empty or only whitespace falls back to the translated default.
    val name = displayName.trim().ifEmpty { tr("Ty") }
    pill(measurer, name, center + Offset(0f, 44.dp.toPx()), pillStyle,
        prog(time.value, 0.3f, 0.7f), pop(prog(time.value, 0.3f, 0.75f)))
}

/**
 * Mast: two legs meeting at the top, crossed by rungs, with an antenna tip that sends out
 * signal arcs; [wave] animates the arcs.
 */
private fun DrawScope.mast(base: Offset, h: Float, color: Color, alpha: Float, wave: Float) {
    if (alpha <= 0f) return
    val a = color.copy(alpha = alpha)
    val top = Offset(base.x, base.y - h)
    val sw = 2.2.dp.toPx()
    // sp is half the base width, that is 0.18h.
    val sp = 0.36f * h / 2f
    fun leg(x: Float) = drawLine(a, Offset(x, base.y), top, sw, cap = StrokeCap.Round)
    leg(base.x - sp); leg(base.x + sp)

    // Rungs, each with a diagonal brace up to the next one.
    for (seg in 1..3) {
        // Rungs sit at 1/4, 1/2 and 3/4 of the height. Their half-width shrinks with t, matching
        // the legs as they converge.
        val t = seg / 4f
        val y = lerp(base.y, top.y, t)
        val w = sp * (1f - t)
        drawLine(a, Offset(base.x - w, y), Offset(base.x + w, y), 1.4.dp.toPx())
        if (seg < 3) {
            val tn = (seg + 1) / 4f
            val yn = lerp(base.y, top.y, tn)
            val wn = sp * (1f - tn)
            // Each brace runs from the left end of this rung to the right end of the next.
            drawLine(a, Offset(base.x - w, y), Offset(base.x + wn, yn), 1.dp.toPx())
        }
    }
    // Antenna tip and two expanding signal arcs on each side of it.
    drawCircle(a, 3.dp.toPx(), top)
    for (k in 0..1) {
        // The two arcs are half a cycle apart. Each grows from 8dp to 26dp while its alpha fades
        // to zero.
        val t = (wave + k * 0.5f) % 1f
        val r = lerp(8.dp.toPx(), 26.dp.toPx(), t)
        val alphaWave = alpha * (1f - t)
        // 0° points right, so −60..60 is the right-hand arc and 120..240 the left-hand one.
        drawArc(color.copy(alpha = alphaWave), -60f, 120f, false,
            top - Offset(r, r), Size(2 * r, 2 * r),
            style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round))
        drawArc(color.copy(alpha = alphaWave), 120f, 120f, false,
            top - Offset(r, r), Size(2 * r, 2 * r),
            style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round))
    }
}

/** Point at [u] ∈ [0,1] of the polyline length. */
private fun pointOn(path: List<Offset>, u: Float): Offset {
    // One length per consecutive pair of points. The path needs at least one point, because
    // path.last() is the fallback.
    val seg = path.zipWithNext { prev, next -> hypot(next.x - prev.x, next.y - prev.y) }
    // u is clamped and scaled to a distance along the whole polyline.
    var d = u.coerceIn(0f, 1f) * seg.sum()
    for ((i, len) in seg.withIndex()) {
        // Path (0,0), (3,0), (3,4) has lengths 3 and 4, total 7. With u 0.5, d is 3.5: past the
        // first segment and 0.5 into the second, giving (3, 0.5). A zero-length segment returns
        // its start.
        if (d <= len) return lerpO(path[i], path[i + 1], if (len != 0f) d / len else 0f)
        d -= len
    }
    // Reached when rounding leaves a small remainder, or when there is a single point and so no
    // segments.
    return path.last()
}

/**
 * Compares two routes: mover 0 shows the phone-to-phone route, 1 shows the mast-and-relay route,
 * and values in between crossfade them. The clock runs to 2.6 s and loops to 0; reduced motion
 * shows 1.3 s. The spoken description switches at mover 0.5.
 */
@Composable
fun SceneGrid(
    on: Boolean,
    mover: Float,
    modifier: Modifier = Modifier,
) {
    val reduceMotion = Hop.motion.reduced
    val time = rememberSceneTime(on, 2.6f, 0f, 1.3f, reduceMotion)
    val measurer = rememberTextMeasurer()
    val (labelStyle, pillStyle) = sceneStyles()
    // The crowd keeps clear of the five node positions.
    val crowdDots = remember { crowd(41, 60, listOf(0.14f to 0.74f, 0.86f to 0.74f, 0.32f to 0.52f, 0.5f to 0.66f, 0.68f to 0.46f)) }

    Canvas(modifier
        .fillMaxSize()
        .clipToBounds()
        .semantics {
        contentDescription = if (mover > 0.5f) tr("Internet włączony: wiadomość idzie z telefonu przez maszt, przekaźnik i drugi maszt do odbiorcy.")
        else tr("Internet wyłączony: wiadomość przeskakuje przez telefony ludzi w pobliżu, bez masztów i internetu.")
    }) {
        sceneGrid(mover, crowdDots, measurer, labelStyle, pillStyle, time)
    }
}

/**
 * Draws both routes at once, the mast route at weight alpha (the caller's mover) and the phone
 * route at 1 − alpha. Both packets use one shared progress value, so they reach the recipient
 * together at 2.2 s.
 */
private fun DrawScope.sceneGrid(
    alpha: Float, dots: List<Dot>,
    measurer: TextMeasurer, ls: TextStyle, lsSmall: TextStyle, progProvider: State<Float>
) {
    val w = size.width; val h = size.height
    val a = 1f - alpha   // przygaszenie sceny Mesh, gdy wchodzi Grid
    // Sender and recipient sit at 78% height and are shared by both routes.
    val pMesh = 0.78f * h
    val you = Offset(0.13f * w, pMesh)
    val ola = Offset(0.87f * w, pMesh)
    // kropki tła
    dots.forEach { d -> drawCircle(AdPalette.dot.copy(alpha = a * 0.8f), d.r.dp.toPx(), Offset(d.x * w, d.y * h)) }
    // 3 zwykłe węzły między you i ola
    val mids = listOf(
        Offset(0.32f * w, 0.54f * h) to "Gosia",
        Offset(0.50f * w, 0.68f * h) to "?",
        Offset(0.68f * w, 0.48f * h) to "Ewa"
    )
    // The phone route runs through the three middle nodes. Its threads are always fully drawn and
    // faded only by a.
    val path = listOf(you) + mids.map { it.first } + ola
    path.zipWithNext().forEach { (p1, p2) -> thread(p1, p2, 1f, alpha = a) }
    mids.forEach { (pos, nm) ->
        person(pos, a, 1f); nodeLabel(measurer, nm, pos, 'T', ls, a)
    }
    // Dwa maszty: podstawy na wysokości mastBaseY, szczyty (mastTop1, mastTop2) wyżej o wysokość masztu.
    val mastBaseY = 0.62f * h              // podstawa masztu
    val mastHeight = 0.34f * h              // wysokość masztu
    val mastBase1 = Offset(0.27f * w, mastBaseY)
    val mastBase2 = Offset(0.73f * w, mastBaseY)
    val mastTop1 = mastBase1 - Offset(0f, mastHeight)
    val mastTop2 = mastBase2 - Offset(0f, mastHeight)
    // przekaźnik nad środkiem sceny
    val relay = Offset(w * 0.50f, 0.14f * h)
    val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 7f))
    // The mast-route lines are drawn only while that route has any weight.
    if (alpha > 0f) {
        // przerywane odcinki telefon–maszt
        drawLine(gridGreen.copy(alpha = alpha), you, mastTop1, 2.5.dp.toPx(), StrokeCap.Round, dash)
        drawLine(gridGreen.copy(alpha = alpha), mastTop2, ola, 2.5.dp.toPx(), StrokeCap.Round, dash)
        // ciągłe odcinki maszt–przekaźnik
        drawLine(gridGreen.copy(alpha = alpha), mastTop1, relay, 3.dp.toPx(), StrokeCap.Round)
        drawLine(gridGreen.copy(alpha = alpha), relay, mastTop2, 3.dp.toPx(), StrokeCap.Round)
    }
    // maszty z przesuniętą fazą fali
    mast(mastBase1, mastHeight, AdPalette.ink, alpha, (progProvider.value / 1.3f) % 1f)
    mast(mastBase2, mastHeight, AdPalette.ink, alpha, (progProvider.value / 1.3f + 0.3f) % 1f)
    if (alpha > 0f) {
        // The relay pad grows from 60% to 100% of its size as alpha rises.
        val padSize = 15.dp.toPx() * (0.6f + 0.4f * alpha)
        val padPos = relay - Offset(padSize, padSize * 0.75f)
        val padOffset = Size(padSize * 2f, padSize * 1.5f)
        drawRoundRect(gridGreen.copy(alpha = alpha),
            topLeft = padPos,
            size = padOffset,
            cornerRadius = CornerRadius(5.dp.toPx(), 5.dp.toPx()))
        padlock(relay + Offset(0f, 1.dp.toPx()), alpha * 0.8f, Color.White.copy(alpha = alpha))
        nodeLabel(measurer, tr("przekaźnik"), relay, 'R', ls.copy(color = gridGreen), alpha, 24.dp.toPx())
        pill(measurer, "LTE · 5G", Offset(w * 0.50f, h * 0.93f), lsSmall.copy(color = gridGreen), alpha, alpha)
    }
    // wspólny postęp wędrówki paczki po obu trasach
    val p = easeInOut((progProvider.value / 2.2f).coerceAtMost(1f))
    val internetPath = listOf(you, mastTop1, relay, mastTop2, ola)
    if (a > 0f) {
        // pointOn works by length, so routes of different lengths still finish at the same moment
        // because they share p.
        val head = pointOn(path, p)
        glow(head, 18.dp.toPx(), AdPalette.threadB, a * 0.85f)
        drawCircle(Color.White.copy(alpha = a), 3.dp.toPx(), head)
    }
    if (alpha > 0f) {
        val head = pointOn(internetPath, p)
        glow(head, 18.dp.toPx(), gridGreen, alpha * 0.85f)
        drawCircle(Color.White.copy(alpha = alpha), 3.dp.toPx(), head)
    }
    // p is eased and capped at 1, so arrival is tested at 0.999. The ripple then plays over
    // 2.2–2.6 s, ending as the clock loops.
    val arrived = p >= 0.999f
    person(you, 1f, 1f); person(ola, 1f, if (arrived) 1f else 0f); nodeLabel(measurer, tr("Ty"), you, 'B', ls, 1f); nodeLabel(measurer, "Ola", ola, 'B', ls, 1f)
    // The ripple is green when the mast route dominates (alpha above 0.5) and threadA otherwise.
    if (arrived) ripple(ola, prog(progProvider.value, 2.2f, 2.6f), 36.dp.toPx(), if (alpha > 0.5f) gridGreen else AdPalette.threadA)
}
