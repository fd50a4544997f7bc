package app.hop.android.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.hop.android.ui.components.Entrances
import app.hop.android.ui.components.NodeAvatar
import app.hop.android.ui.theme.Hop
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Identity hero: the avatar inside a gradient thread ring. The ring animates in the first
 * time this hero appears (only when looping motion is allowed), then stays settled.
 */
@Composable
private fun IdentityHero(s: String) {
    val c = Hop.c
    val motion = Hop.motion
    // Phase 0→2: 0–1 the mark travels around the ring, 1–2 it settles to rest. ≥2 = docked.
    val phase = remember { Animatable(if (motion.loops && Entrances.first("you-hero")) 0f else 2f) }
    LaunchedEffect(motion.loops) {
        if (!motion.loops) {
            phase.snapTo(2f) // Reduced: present-and-settled, no animation.
        } else if (phase.value < 2f) {
            delay(220)
            phase.animateTo(2f, tween(3200, easing = LinearEasing))
        }
    }
    // This clears the avatar's semantics too, so the whole hero is silent to accessibility
    // services.
    Box(Modifier.size(96.dp).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(96.dp)) { drawThreadRing(phase.value, c.lineHair, c.cyan, c.blue) }
        NodeAvatar(s, 64.dp)
    }
}

/** The gradient arc ring with a travelling bead. */
private fun DrawScope.drawThreadRing(phase: Float, track: Color, a: Color, b: Color) {
    val settled = phase >= 2f
    val stroke = 2.5f.dp.toPx()
    // Inset so the (settled, rotated) bead stays fully inside the canvas and never clips.
    val r = size.minDimension / 2f - 10.dp.toPx()
    val topLeft = Offset(center.x - r, center.y - r)
    val box = Size(r * 2f, r * 2f)
    val head = phase.coerceAtLeast(0f)
    val seg = head.toInt()
    // At phase 2, head - seg is 0, so t is forced to 1.
    val t = if (settled) 1f else head - seg
    val ease = { x: Float -> (1f - cos(PI.toFloat() * x)) / 2f }
    // Faint full track.
    drawArc(track, 0f, 360f, false, topLeft, box, style = Stroke(stroke))
    // Traced gradient arc (full once settled).
    val brush = Brush.sweepGradient(listOf(a, b, a), center)
    val sweep = when {
        settled -> 360f
        // The arc fills over the first 75% of t, e.g. t = 0.375 gives ease(0.5) = 0.5, so 180°.
        seg == 0 -> ease((t / 0.75f).coerceAtMost(1f)) * 360f
        else -> 360f
    }
    drawArc(brush, -90f, sweep, false, topLeft, box, style = Stroke(stroke, cap = StrokeCap.Round))
    // Bead at the leading edge — docks and stays.
    val beadAngle = when {
        settled -> -45f
        seg == 0 -> -90f + sweep
        else -> {
            // In the settle phase the bead makes one full lap over the first 80% of t, from -90°
            // back to 270°.
            val s1 = -90f + ease((t / 0.80f).coerceAtMost(1f)) * 360f
            // The extra 45° makes the end angle 270 + 45 = 315°, the same point as the settled
            // -45°, so docking shows no jump.
            s1 + ease(((t - 0.80f) / 0.20f).coerceIn(0f, 1f)) * 45f
        }
    }
    val rad = Math.toRadians(beadAngle.toDouble())
    val p = Offset(center.x + cos(rad).toFloat() * r, center.y + sin(rad).toFloat() * r)
    drawCircle(a, radius = 5.dp.toPx(), center = p)
    drawCircle(Color.White.copy(alpha = 0.9f), radius = 2.dp.toPx(), center = p)
    // A single settle pulse once docked, then perfect stillness.
    if (!settled && seg == 1 && t > 0.6f) {
        val e = ((t - 0.6f) / 0.4f).coerceIn(0f, 1f)
        drawCircle(a.copy(alpha = (1f - e) * 0.45f), radius = r + 9.dp.toPx() * e, center = center,
            style = Stroke((2.5f - 1.5f * e).dp.toPx()))
    }
}
