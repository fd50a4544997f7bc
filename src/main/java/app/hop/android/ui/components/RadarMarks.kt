package app.hop.android.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Small marks drawn on radar and orbit nodes.

/** Verified badge: a [size]-wide blue disc with a white tick at the upper right of the node at [c] (radius [r]). */
internal fun DrawScope.checkBadge(c: Offset, r: Float, size: Float, pal: RadarPalette, alpha: Float) {
    val at = c + Offset(r * 0.72f, -r * 0.72f)
    val half = size / 2f
    drawCircle(pal.halo.copy(alpha = alpha), half + size * 0.14f, at)
    drawCircle(pal.blue.copy(alpha = alpha), half, at)
    val tick = Path().apply {
        moveTo(at.x - half * 0.5f, at.y + half * 0.02f)
        lineTo(at.x - half * 0.12f, at.y + half * 0.4f)
        lineTo(at.x + half * 0.52f, at.y - half * 0.36f)
    }
    drawPath(tick, Color.White.copy(alpha = alpha), style = Stroke(width = size * 0.16f, cap = StrokeCap.Round))
}

/** Hub mark: a mast of [size] rising from the top of the node with a green tip and two waves. */
internal fun DrawScope.hubAntenna(c: Offset, r: Float, size: Float, pal: RadarPalette, alpha: Float) {
    val base = Offset(c.x, c.y - r)
    val tip = Offset(c.x, c.y - r - size)
    val w = size * 0.14f
    drawLine(pal.ink.copy(alpha = alpha), base, tip, w, StrokeCap.Round)
    drawCircle(pal.green.copy(alpha = alpha), size * 0.2f, tip)
    for (k in 1..2) {
        val rr = size * 0.35f * k
        drawArc(
            pal.green.copy(alpha = alpha * (1f - 0.3f * k)), -150f, 120f, false,
            Offset(tip.x - rr, tip.y - rr), Size(2 * rr, 2 * rr), style = Stroke(width = w, cap = StrokeCap.Round),
        )
    }
}

/** The internet relay: a green rounded square (side ≈ 1.1 × [taper], corner [size]); dashed outline while [connecting]. */
internal fun DrawScope.relaySquare(center: Offset, taper: Float, size: Float, pal: RadarPalette, connecting: Boolean) {
    val half = taper * 0.55f
    val topLeft = center - Offset(half, half)
    val box = Size(2 * half, 2 * half)
    if (connecting) {
        drawRoundRect(pal.halo, topLeft, box, CornerRadius(size))
        drawRoundRect(
            pal.green, topLeft, box, CornerRadius(size),
            style = Stroke(width = taper * 0.1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(taper * 0.2f, taper * 0.14f))),
        )
    } else {
        drawRoundRect(pal.green, topLeft, box, CornerRadius(size))
        // A globe in white: a ring and its equator.
        drawCircle(Color.White, half * 0.5f, center, style = Stroke(width = taper * 0.07f))
        drawLine(Color.White, center - Offset(half * 0.5f, 0f), center + Offset(half * 0.5f, 0f), taper * 0.07f)
    }
}
