package app.hop.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import app.hop.android.ui.theme.Hop
import kotlin.math.hypot
import kotlin.random.Random

private fun DrawScope.pill(
    m: TextMeasurer,
    text: String,
    center: Offset,
    style: TextStyle,
    alpha: Float,
    scale: Float,
    bg: Color,
    border: Color,
) {
    if (alpha <= 0f || scale <= 0f) return
    val layout = m.measure(text, style)
    // This adds 14dp of padding on each side and 7dp above and below.
    val pw = layout.size.width + 28.dp.toPx()
    val ph = layout.size.height + 14.dp.toPx()
    withTransform({ scale(scale, scale, pivot = center) }) {
        val tl = Offset(center.x - pw / 2f, center.y - ph / 2f)
        // This shadow is drawn first and shifted 4dp down, so it peeks out below the pill.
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
        drawText(layout, topLeft = Offset(center.x - layout.size.width / 2f, center.y - layout.size.height / 2f), alpha = alpha)
    }
}

private fun DrawScope.check(p: Offset, scale: Float) {
    if (scale <= 0f) return
    val u = 11.dp.toPx() * scale
    // u is the circle's radius. The tick points are fractions of u, so the tick scales with the
    // badge.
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
    // The lock shows only while the flap is nearly shut. It is drawn last so it sits over the
    // flap.
    if (sealed && open < 0.2f) padlock(Offset(center.x, center.y + h * 0.18f), scale * 0.62f, AdPalette.ink)
}

private fun DrawScope.padlock(c: Offset, scale: Float, color: Color) {
    if (scale <= 0f) return
    val bw = 16.dp.toPx() * scale
    val bh = 12.dp.toPx() * scale
    // The shackle is the upper half of an oval whose middle lies on the body's top edge, so the
    // arc ends meet the body.
    drawArc(
        color,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(c.x - bw * 0.32f, c.y - bh * 0.5f - bw * 0.42f),
        size = Size(bw * 0.64f, bw * 0.84f),
        style = Stroke(2.2f.dp.toPx() * scale),
    )
    drawRoundRect(color, Offset(c.x - bw / 2f, c.y - bh / 2f), Size(bw, bh), CornerRadius(3.dp.toPx() * scale))
    drawCircle(Color.White, 1.6f.dp.toPx() * scale, c)
}

private fun lerpColor(a: Color, b: Color, f: Float): Color =
    Color(lerp(a.red, b.red, f), lerp(a.green, b.green, f), lerp(a.blue, b.blue, f), lerp(a.alpha, b.alpha, f))

// Scatters n dots over the unit square, skipping spots too close to any point in avoid.
private fun crowd(seed: Int, n: Int, avoid: List<Pair<Float, Float>> = emptyList()): List<Dot> {
    // A fixed seed yields the same dots on every call, so the layout stays stable across
    // recompositions.
    val r = Random(seed)
    val out = mutableListOf<Dot>()
    // The loop only ends once n dots are accepted. If avoid covers the whole square, no spot is
    // ever accepted.
    while (out.size < n) {
        val x = r.nextFloat()
        val y = r.nextFloat()
        // The y gap is scaled by 1.4, so the keep-out zone is an ellipse: 0.07 wide in x but only
        // 0.05 tall in y.
        if (avoid.any { hypot((it.first - x).toDouble(), ((it.second - y) * 1.4f).toDouble()).toFloat() < 0.07f }) continue
        // The size ranges from 1.6 up to just under 3.4.
        out.add(Dot(x, y, 1.6f + r.nextFloat() * 1.8f))
    }
    return out
}

@Composable
private fun sceneStyles(): Pair<TextStyle, TextStyle> {
    val body = Hop.t.bodyStrong.copy(color = AdPalette.ink)
    val chip = Hop.t.chip.copy(color = Color(0xFF3A4A63))
    return body to chip
}
