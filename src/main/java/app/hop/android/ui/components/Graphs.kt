/*
 * Draws a network horizon: dashed half-circle arcs, one per hop up to the longest route, with the
 * local device at the bottom center and up to 24 reachable nodes placed on their hop's arc at an
 * angle derived from their key. A short frame clock keyed on the ring list drives redraws, and a
 * remembered map carries each node's drawn position between redraws so nodes ease toward their
 * targets. First-hop nodes link to the center, and the rest link to their relay. Small drawing
 * helpers render gradient lines, optionally glowing dots and centered text.
 */
package app.hop.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import app.hop.android.i18n.tr
import app.hop.android.model.HopUiState
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.HopColors

import kotlinx.coroutines.delay

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ═════════════════════════════════════════════════════════════════════
// [HorizonGraph]  — concentric arcs: you at the center, hops outward.
// No node ids are drawn on the Canvas.
// ═════════════════════════════════════════════════════════════════════

val gridGreen = Color(0xFF0E9F6E)

/** Stable position angle derived from a string. */
private fun angleOf(key: String): Double =
    ((key.hashCode().toLong() and 0xFFFFFFFFL) % 3600L) / 3600.0 * 2 * Math.PI

// ---------------------------------------------------------------------
// HOP HORIZON graph
// ---------------------------------------------------------------------

@Composable
fun HorizonGraph(state: HopUiState, modifier: Modifier) {
    val c = Hop.c
    val glow = Hop.motion.glows && !c.highContrast
    val measurer = rememberTextMeasurer()
    val labelStyle = Hop.t.labelS.copy(color = c.inkTertiary)
    // perimeter position hysteresis
    val lastPositions = remember { HashMap<String, Offset>() }
    // Restarts whenever the ring list changes and ticks for about 600 ms, so nodes ease into place
    // after each update.
    val sweep = animationFrame(state.ring, 600)
    val reduced = Hop.motion.reduced

    Canvas(
        modifier.semantics {
            contentDescription = tr(
                "Sieć: {0} urządzeń, najdłuższa trasa {1} hop. Stuknij, aby zobaczyć sieć.",
                state.reachable,
                state.longestRoute,
            )
        }
    ) {
        sweep.hashCode() // read the frame so every tick redraws
        val cx = size.width / 2f
        // The baseline sits 14dp above the bottom edge, and all arcs open upward from it.
        val cy = size.height - 14.dp.toPx()
        val origin = Offset(cx, cy)
        val rings = max(1, state.longestRoute)
        // Ring gap is capped at 24dp; otherwise the rings share the height minus 58dp. For a
        // height of 200dp with 5 rings, (200−58)/4 = 35.5dp, which is capped to 24dp. The max(1,
        // …) keeps a single ring from dividing by zero.
        val spacing = min(24.dp.toPx(), (size.height - 40.dp.toPx() - 18.dp.toPx()) / max(1, rings - 1))

        // dashed concentric arcs above baseline + hairline baseline
        for (ring in 1..rings) {
            // The innermost arc has a 40dp radius, and each further hop adds one spacing.
            val r = 40.dp.toPx() + spacing * (ring - 1)
            drawArc(
                color = c.lineStrong,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = Size(r * 2, r * 2),
                style = Stroke(
                    width = c.hairline.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 8f), 0f),
                ),
            )
        }
        drawLine(c.lineHair, Offset(0f, cy), Offset(size.width, cy), c.hairline.toPx())

        // visible nodes (beyond 24 nodes collapse to a "+N" hint)
        val visible = state.ring.sortedBy { it.hops }.take(24)
        // Insertion order follows the hop-sorted visible list.
        val positions = LinkedHashMap<String, Offset>()
        for (node in visible) {
            // upper half only: angle spans π+0.18 … 2π−0.18
            val a = (angleOf(node.key) / (2 * Math.PI)) * (Math.PI - 0.36) + (Math.PI + 0.18)
            val r = 40.dp.toPx() + spacing * (node.hops - 1)
            positions[node.key] = origin + Offset(
                (cos(a) * r).toFloat(),
                (sin(a) * r).toFloat(),
            )
        }
        // Each redraw moves a node 20% of its remaining distance, so a 100px gap shrinks to 80px
        // and then to 64px. A new key starts at the origin and flies outward.
        for ((key, target) in positions) {
            val prev = lastPositions[key] ?: origin
            // under reduced motion there is no animation — snap to the target; once the clock has
            // run out, the last redraw snaps to the target as well
            lastPositions[key] = if (reduced || sweep == Long.MAX_VALUE) target else lerp(prev, target, 0.2f)
        }
        // Dropping keys that are no longer visible bounds the map, and a node that reappears flies
        // out from the center again.
        lastPositions.keys.retainAll(positions.keys)

        // links — first hop from the center, the rest from their relay
        for (node in visible) {
            val to = lastPositions[node.key] ?: continue
            if (node.hops == 1) {
                drawRibbonLine(c, origin, to, 2.dp.toPx())
            } else {
                // If the relay is not among the 24 visible nodes, no link is drawn for this node.
                val parent = lastPositions[node.via] ?: continue
                drawLine(c.lineStrong.copy(alpha = 0.6f), parent, to, 1.dp.toPx())
            }
        }
        // dots
        for (node in visible) {
            val at = lastPositions[node.key] ?: continue
            if (node.hops == 1) {
                glowDot(c, at, 3.dp.toPx(), c.cyan, false)
            } else {
                drawCircle(c.inkSecondary, 2.dp.toPx(), at)
            }
        }
        // For example, 30 ring nodes leave 6 hidden, so "+6" is shown.
        val extra = state.ring.size - visible.size
        if (extra > 0) {
            // The hint is centered 14dp above the outermost arc.
            label(
                measurer,
                "+$extra",
                Offset(cx, cy - (40.dp.toPx() + spacing * (rings - 1)) - 14.dp.toPx()),
                labelStyle,
            )
        }
        // "you" at the center
        glowDot(c, origin, 5.dp.toPx(), c.cyan, glow)
        // A small core dot is drawn over the larger cyan dot.
        drawCircle(c.ice, 2.dp.toPx(), origin)
    }
}

// ---------------------------------------------------------------------
// Shared helpers
// ---------------------------------------------------------------------

private fun DrawScope.drawRibbonLine(c: HopColors, a: Offset, b: Offset, width: Float) {
    // The gradient runs from cyan at a to blue at b along the line itself.
    drawLine(
        brush = Brush.linearGradient(
            listOf(c.cyan, c.blue),
            a, b,
        ),
        start = a, end = b, strokeWidth = width, cap = StrokeCap.Round,
    )
}

private fun DrawScope.glowDot(c: HopColors, at: Offset, r: Float, color: Color, glow: Boolean) {
    // The faded halo spans 2.5 times the radius and is drawn first so the solid dot sits on top.
    if (glow) {
        drawCircle(
            brush = Brush.radialGradient(listOf(color.copy(alpha = c.glowAlpha), Color.Transparent), center = at, radius = r * 2.5f),
            radius = r * 2.5f, center = at,
        )
    }
    drawCircle(color, r, at)
}

private fun DrawScope.label(
    measurer: TextMeasurer,
    text: String,
    at: Offset,
    style: TextStyle,
) {
    val result = measurer.measure(text, style)
    // Centered horizontally on at.x, and at.y is the top edge of the text.
    drawText(result, topLeft = Offset(at.x - result.size.width / 2f, at.y))
}

/** Forward-only animation clock: restarts when [key] changes; reads Long.MAX_VALUE once it has run out. */
@Composable
private fun animationFrame(key: Any, durationMs: Long): Long {
    // Holds the latest frame time. Reading it in composition subscribes the caller to every
    // change.
    val frame = remember { mutableLongStateOf(0L) }
    // reduced motion collapses every animation to instant end-states
    val reduced = Hop.motion.reduced
    // A new key cancels the running loop and starts over. The reduced flag is captured at launch,
    // so changing it alone does not restart the clock.
    LaunchedEffect(key) {
        // Bumps the value once so readers redraw, then stops. On this path the value never reaches
        // Long.MAX_VALUE.
        if (reduced) { frame.longValue += 1; return@LaunchedEffect }
        val start = System.nanoTime() / 1_000_000
        while (System.nanoTime() / 1_000_000 < start + durationMs) {
            // Waits for a frame and then 33 ms, giving roughly 30 updates per second.
            withFrameMillis { frame.longValue = it }
            delay(33)
        }
        // This sentinel tells readers the run has ended so they can snap to final positions.
        frame.longValue = Long.MAX_VALUE
    }
    return frame.longValue
}
