package app.hop.android.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import kotlin.math.hypot

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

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

    for (dot in dots) {
        drawCircle(
            AdPalette.dot.copy(alpha = prog(time.value, 0.0f, 0.6f) * 0.5f),
            dot.r.dp.toPx(), Offset(dot.x * width, dot.y * height),
        )
    }

    val anchors = List(6) { i ->
        val angle = i * Math.PI / 3 + -Math.PI / 2 + 0.3
        Offset(
            center.x + (kotlin.math.cos(angle) * width * 0.34f).toFloat(),
            center.y + (kotlin.math.sin(angle) * height * 0.34f).toFloat(),
        )
    }

    anchors.forEachIndexed { i, anchor ->
        val arrive = prog(time.value, 0.5f + i * 0.12f, 0.9f + i * 0.12f)
        thread(center, anchor, easeOut(arrive), 2.5.dp.toPx(), 0.7f)

        val dot = pop(prog(time.value, 0.7f + i * 0.12f, 1.0f + i * 0.12f))
        person(anchor, dot, 1f, 7.dp.toPx())
    }

    if (!reduceMotion) {
        // After time 1.0 the ripple repeats every 2 time units, normalised to 0..1; at time 2.0
        // this gives (1.0 % 2) / 2 = 0.5.
        val loop = (((time.value - 1.0f).coerceAtLeast(0f)) % 2.0f) / 2.0f
        if (time.value > 1.0f) ripple(center, loop, 70.dp.toPx(), AdPalette.threadB)
    }
    glow(center, 46.dp.toPx(), AdPalette.threadB, 0.5f * prog(time.value, 0f, 0.5f))
    person(center, pop(prog(time.value, 0.05f, 0.45f)), 1f, 15.dp.toPx())
    val coreR = 6.dp.toPx() * pop(prog(time.value, 0.3f, 0.6f))
    drawCircle(AdPalette.threadA, coreR, center)

    // A blank name falls back to the translated label.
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
    // Each leg's base sits 0.18 h from the center line.
    val sp = 0.36f * h / 2f
    fun key(x: Float) = drawLine(a, Offset(x, base.y), top, sw, cap = StrokeCap.Round)
    key(base.x - sp); key(base.x + sp)

    // Rungs, each with a diagonal brace up to the next one.
    for (seg in 1..3) {
        val t = seg / 4f
        val y = lerp(base.y, top.y, t)
        // Rungs at t = 1/4, 1/2 and 3/4 narrow linearly toward the tip.
        val w = sp * (1f - t)
        drawLine(a, Offset(base.x - w, y), Offset(base.x + w, y), 1.4.dp.toPx())
        if (seg < 3) {
            val tn = (seg + 1) / 4f
            val yn = lerp(base.y, top.y, tn)
            val wn = sp * (1f - tn)
            drawLine(a, Offset(base.x - w, y), Offset(base.x + wn, yn), 1.dp.toPx())
        }
    }
    // Antenna tip and two expanding signal arcs on each side of it.
    drawCircle(a, 3.dp.toPx(), top)
    for (k in 0..1) {
        // The two arcs are half a cycle apart and fade to zero as they reach the largest radius.
        val t = (wave + k * 0.5f) % 1f
        val r = lerp(8.dp.toPx(), 26.dp.toPx(), t)
        val alphaWave = alpha * (1f - t)
        // Angles are in degrees clockwise from 3 o'clock, so -60..60 is the right side and
        // 120..240 is the left.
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
    val seg = path.zipWithNext { prev, next -> hypot(next.x - prev.x, next.y - prev.y) }
    var d = u.coerceIn(0f, 1f) * seg.sum()
    for ((i, len) in seg.withIndex()) {
        // A zero-length segment gives fraction 0 instead of dividing by zero.
        if (d <= len) return lerpO(path[i], path[i + 1], if (len != 0f) d / len else 0f)
        d -= len
    }
    // Reached when rounding leaves d just past the total length. A single point returns itself; an
    // empty path throws from last().
    return path.last()
}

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
    val crowdDots = remember { crowd(41, 60, listOf(0.14f to 0.74f, 0.86f to 0.74f, 0.32f to 0.52f, 0.5f to 0.66f, 0.68f to 0.46f)) }

    Canvas(modifier
        .fillMaxSize()
        .clipToBounds()
        .semantics {
        // The description switches at the halfway point of mover.
        contentDescription = if (mover > 0.5f) tr("Internet włączony: wiadomość idzie z telefonu przez maszt, przekaźnik i drugi maszt do odbiorcy.")
        else tr("Internet wyłączony: wiadomość przeskakuje przez telefony ludzi w pobliżu, bez masztów i internetu.")
    }) {
        drawSceneGrid(mover, crowdDots, measurer, labelStyle, pillStyle, time)
    }
}
