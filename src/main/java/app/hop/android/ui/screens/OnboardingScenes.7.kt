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

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

import kotlin.math.hypot
import kotlin.math.max

private fun sceneSosDraw(
    list: List<Building>,
    list1: List<Offset>,
    measurer: TextMeasurer,
    style: TextStyle,
    style1: TextStyle,
    style2: TextStyle,
    state: State<Float>,
    canvas: DrawScope,
) {
    with(canvas) {
        val w = canvas.size.width
        val h = canvas.size.height
        val origin = Offset(w / 2, 0.4f * h)

        for (building in list) {
            val top = h - building.h * h
            canvas.drawRect(
                AdPalette.building,
                topLeft = Offset(building.x * w, top),
                size = Size(building.w * w, building.h * h),
            )
            for ((windowPos, brightness) in building.windows) {
                // Windows with brightness above 0.9 stay lit; others fade across a 0.1 s window,
                // e.g. brightness 0.5 fades between 0.65 and 0.75.
                val f5 = prog(sceneSosTime(state), brightness * 0.9f + 0.2f, brightness * 0.9f + 0.3f)
                val t = if (brightness > 0.9f) 1f else 1f - f5
                if (t <= 0f) continue
                canvas.drawRect(
                    AdPalette.window.copy(alpha = 0.85f * t),
                    topLeft = Offset((building.x + windowPos.x) * w, top + windowPos.y * h),
                    size = Size(0.010f * w, 0.016f * h),
                )
            }
        }

        // Radius the alert has reached so far; only dots inside it are highlighted.
        var heartPx = w * 0.62f
        // Rings start 3 s into the scene, the same moment the status switches; before that the
        // reach is 0, so no dot or label lights.
        val ringsT = sceneSosTime(state) - 3f
        if (ringsT > 0f) {
            var reached = 0f
            for (i in 0 until 3) {
                // Three rings staggered a third of a 1.8 s period apart: delays 0, 0.6 and 1.2.
                val delay = i * 1.8f / 3
                val te = (ringsT - delay) / 1.8f
                if (te < 0f) continue
                val t = te % 1f
                canvas.ripple(origin, t, heartPx, AdPalette.red, 4.dp.toPx())
                // The first pass of each ring widens the reach; later passes only repeat the ripple.
                if (ringsT - delay < 1.8f) {
                    reached = max(reached, lerp(10.dp.toPx(), heartPx, easeOut(t)))
                }
            }
            // Only during the first ring's opening pass does the reach track the wavefront;
            // afterwards it stays at the full 0.62 × width, so every dot within it remains lit.
            if (ringsT < 1.8f) heartPx = reached
        } else {
            heartPx = 0f
        }

        for ((i, d) in list1.withIndex()) {
            // Both axes scale by width so the layout keeps its shape on any aspect ratio.
            val p = origin + Offset(d.x * w, d.y * w)
            val hit = hypot(p.x - origin.x, p.y - origin.y) <= heartPx
            // Each dot fades in 0.04 s after the previous one.
            val a = prog(sceneSosTime(state), 0.6f + i * 0.04f, 1.0f + i * 0.04f)
            canvas.drawCircle(Color(0xFF2A3A58).copy(alpha = a), 4.dp.toPx(), p)
            if (hit) {
                canvas.glow(p, 16.dp.toPx(), AdPalette.red, 0.6f)
                canvas.drawCircle(Color.White, 6.dp.toPx(), p)
                canvas.drawCircle(AdPalette.red, 6.dp.toPx(), p, style = Stroke(2.5f.dp.toPx()))
            }
        }

        // Dots sitting more than 0.05 × width above the centre; if none qualify, the fallback
        // needs at least two dots or indexing fails.
        val heartish = list1.filter { it.y < -0.05f }
        val nearHeart = heartish.maxByOrNull { it.x } ?: list1[0]
        val farHeart = heartish.minByOrNull { it.x } ?: list1[1]

        val p1 = origin + Offset(nearHeart.x * w, nearHeart.y * w)
        val p2 = origin + Offset(farHeart.x * w, farHeart.y * w)
        // Each name appears only once the reach covers its dot.
        canvas.label(measurer, "Marta", p1 + Offset(0f, -20.dp.toPx()), style, if (hypot(p1.x - origin.x, p1.y - origin.y) <= heartPx) 1f else 0f)
        canvas.label(measurer, "Kuba", p2 + Offset(0f, -20.dp.toPx()), style, if (hypot(p2.x - origin.x, p2.y - origin.y) <= heartPx) 1f else 0f)

        val armed = prog(sceneSosTime(state), 0.6f, 1.0f)
        val charge = prog(sceneSosTime(state), 1.1f, 3.0f)
        val springs = pop(armed)
        canvas.glow(origin, 90.dp.toPx(), AdPalette.red, 0.45f * springs)
        canvas.drawCircle(AdPalette.red, 50.dp.toPx() * springs, origin)
        // The outer ring and progress arc appear only once the pop passes halfway.
        if (springs > 0.5f) {
            canvas.drawCircle(Color.White.copy(alpha = 0.25f), 60.dp.toPx(), origin, style = Stroke(5.dp.toPx()))
            // The arc starts at 12 o'clock and closes a full circle as charge reaches 1.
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
        canvas.label(measurer, "SOS", origin, style1, prog(sceneSosTime(state), 0.8f, 1.1f))
        val status = if (sceneSosTime(state) < 3f) tr("przytrzymaj 2 s") else tr("wysłany")
        canvas.label(measurer, status, origin + Offset(0f, 82.dp.toPx()), style2, prog(sceneSosTime(state), 1.1f, 1.4f))
    }
}

@Composable
fun SceneYou(autoPlay: Boolean, name: String, modifier: Modifier = Modifier) {
    val reduced = Hop.motion.reduced
    val time = rememberSceneTime(autoPlay, 4f, 2f, 2f, reduced)
    val measurer = rememberTextMeasurer()
    val style = Hop.t.titleS.copy(color = AdPalette.ink)
    // Fixed seed and no keys: the crowd is built once and is identical on every run.
    val crowd = remember { crowd(seed = 31, n = 40, avoid = listOf(0.5f to 0.5f)) }
    Canvas(
        modifier
            .fillMaxSize()
            .clipToBounds()
            .semantics(mergeDescendants = false) { contentDescription = tr("Twój telefon w środku sieci, podpisany Twoim imieniem.") },
    ) { sceneYouCanvas(crowd, reduced, measurer, name, style, time, this) }
}
