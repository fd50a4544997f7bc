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
import app.hop.android.i18n.tr

/** Węzły ścieżki skoków: (x, y, imię). */
private val hopPath = listOf(
    Triple(0.12f, 0.84f, tr("Ty")), Triple(0.30f, 0.62f, "Gosia"),
    Triple(0.18f, 0.36f, "?"), Triple(0.47f, 0.18f, "Ewa"),
    Triple(0.74f, 0.40f, "Bartek"), Triple(0.86f, 0.14f, "Darek"),
)

// Strona etykiety dla każdego węzła hopPath (L = z lewej, R = z prawej, T = powyżej).
private const val hopSides = "LLLTRL"

/** Czas sceny w sekundach 0.. w górę, klatka po klatce; 0 gdy nieaktywna. Stan zamrożony przy reduced-motion. */
@Composable
fun rememberSceneTime(active: Boolean, end: Float, loopFrom: Float?, rest: Float, reduced: Boolean): State<Float> =
    produceState(initialValue = if (reduced) rest else 0f, active, reduced) {
        // With reduced motion the time stays frozen at rest and no frames are awaited. Changing
        // active or reduced restarts this block.
        if (reduced) { value = rest; return@produceState }
        if (!active) { value = 0f; return@produceState }
        value = 0f
        // The first frame only sets the baseline, so the first step adds one real frame interval
        // rather than the whole frame timestamp.
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            var t = value + (now - last) / 1_000_000_000f
            // Po dojściu do końca: zatrzymaj na end albo wróć do loopFrom.
            if (t >= end) {
                // Without a loop the value holds at end and the coroutine finishes, so no more
                // frames are requested.
                if (loopFrom == null) { value = end; return@produceState }
                // Looping jumps straight to loopFrom and drops the overshoot past end, so the
                // restart point is the same on every loop.
                t = loopFrom
            }
            value = t
            last = now
        }
    }

/** Progress: t zaciśnięty 0..1 do przedziału [a, b]. */
fun prog(t: Float, a: Float, b: Float): Float = ((t - a) / (b - a)).coerceIn(0f, 1f)
/**
 * For x = 0.5, c = 0.5 gives 1 - 0.125 = 0.875.
 */
fun easeOut(x: Float): Float { val c = 1f - x; return 1f - c * c * c }
fun easeInOut(x: Float): Float = if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).let { it * it * it } / 2f
/** Pop z przestrzeleniem (easeOutBack). */
fun pop(x: Float): Float { if (x <= 0f) return 0f; val c = x - 1f; return 1f + 2.70158f * c * c * c + 1.70158f * c * c }

/** Interpolacja liniowa między dwoma punktami. */
private fun lerpOffset(a: Offset, b: Offset, f: Float) = Offset(lerp(a.x, b.x, f), lerp(a.y, b.y, f))

/** Odcinek z gradientem od a do b, narysowany do ułamka fraction. */
private fun DrawScope.thread(a: Offset, b: Offset, fraction: Float, width: Float = 3.5.dp.toPx(), alpha: Float = 1f) {
    if (fraction <= 0f) return
    drawLine(
        brush = Brush.linearGradient(listOf(AdPalette.threadA.copy(alpha = alpha), AdPalette.threadB.copy(alpha = alpha)), start = a, end = b),
        start = a, end = lerpOffset(a, b, fraction), strokeWidth = width, cap = StrokeCap.Round,
    )
}

/** Węzeł: biały dysk z obrysem, którego kolor przechodzi w threadA wraz z reached. */
private fun DrawScope.person(p: Offset, scale: Float, reached: Float = 0f, baseRadius: Float = 9.dp.toPx(), ringColor: Color = AdPalette.ring) {
    if (scale <= 0f) return
    val r = baseRadius * scale
    drawCircle(Color.White, r, p)
    // The stroke width stops growing at scale 1, so an overshooting pop enlarges the disc but not
    // the ring.
    drawCircle(lerpColor(ringColor, AdPalette.threadA, reached), r, p, style = Stroke(width = 2.5.dp.toPx() * scale.coerceAtMost(1f)))
}

/** Miękka poświata: gradient radialny od koloru do przezroczystości. */
private fun DrawScope.glow(p: Offset, radius: Float, color: Color, alpha: Float = 0.45f) {
    drawCircle(Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), center = p, radius = radius), radius = radius, center = p)
}

/** Rozchodzący się pierścień; alpha maleje wraz z progress. */
private fun DrawScope.ripple(p: Offset, progress: Float, maxR: Float, color: Color, width: Float = 2.5.dp.toPx()) {
    if (progress <= 0f || progress >= 1f) return
    // The radius grows from 10 dp to maxR while alpha falls from 0.9 toward 0.
    drawCircle(color.copy(alpha = (1f - progress) * 0.9f), lerp(10.dp.toPx(), maxR, easeOut(progress)), p, style = Stroke(width = width))
}

/** Etykieta przy węźle po stronie [side] (L/R/T, w innym razie pod węzłem), w odstępie gap. */
private fun DrawScope.nodeLabel(m: TextMeasurer, text: String, node: Offset, side: Char, style: TextStyle, alpha: Float, gap: Float = 16.dp.toPx()) {
    if (alpha <= 0f) return
    val layout = m.measure(text, style)
    val w = layout.size.width.toFloat(); val h = layout.size.height.toFloat()
    val tl = when (side) {
        'L' -> Offset(node.x - gap - w, node.y - h / 2)
        'R' -> Offset(node.x + gap, node.y - h / 2)
        'T' -> Offset(node.x - w / 2, node.y - gap - h)
        else -> Offset(node.x - w / 2, node.y + gap)
    }
    // Alpha may arrive above 1, for example from pop, so it is clamped here.
    drawText(layout, topLeft = tl, alpha = alpha.coerceIn(0f, 1f))
}

/** Etykieta wyśrodkowana w punkcie center. */
private fun DrawScope.label(m: TextMeasurer, text: String, center: Offset, style: TextStyle, alpha: Float) {
    if (alpha <= 0f) return
    val layout = m.measure(text, style)
    val x = center.x - layout.size.width / 2f; val y = center.y - layout.size.height / 2f
    drawText(layout, topLeft = Offset(x, y), alpha = alpha.coerceIn(0f, 1f))
}
