/*
 * Draws a square compass dial on a Compose Canvas: a tick ring and cardinal letters turned by the
 * negated heading, a fixed needle at the top, and an arrow turned by bearing minus heading. Both
 * rotations are kept in a remembered array that lasts across recompositions and are animated over
 * 120 ms. Each new input moves a stored angle by a Geo.delta step instead of setting it to the raw
 * angle. A LaunchedEffect keyed on whether heading and bearing lie within 10 degrees fires a
 * long-press haptic when alignment begins, at most once per 1.5 s. The private cardinal helper
 * places each letter inside the rotated rose and turns it back upright.
 */
package app.hop.android.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Space
import app.hop.core.model.Geo

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Hop compass dial.
 *
 * - The heading rose **rotates opposite** to the user's heading (the dial turns
 *   so "up" = where the phone is pointing).
 * - A fixed needle is pinned at "up" = where you're pointing.
 * - The gold arrow points along the bearing relative to the heading, tweened so
 *   the 0/360 wrap takes the short way round.
 * - Without a heading or a bearing there is no haptic buzz.
 */
@Composable
fun CompassDial(
    bearing: Double?,
    heading: Float?,
    arrowColor: Color,
    northColor: Color,
    dimArrow: Boolean,
    description: String,
    size: Dp = 340.dp,
    modifier: Modifier = Modifier,
) {
    val c = Hop.c
    val haptic = LocalHapticFeedback.current
    val measurer = rememberTextMeasurer()

    // Accumulate heading so tweens always take the short way round 0/360.
    // [0] = rose rotation, [1] = arrow rotation.
    val cum = remember { FloatArray(2) }
    // A null heading gives a rose target of 0, which is north up. The array is changed during
    // composition, so every recomposition adds another step toward the current targets.
    val h = heading ?: 0f
    // The rose target is -h, so the tick ring turns opposite to the heading. For example, heading
    // 90 rotates the ring 90 degrees counter-clockwise, which puts N at the left of the screen.
    cum[0] += Geo.delta(cum[0].toDouble(), -h.toDouble()).toFloat()
    val b = bearing ?: (0.0)
    // The arrow target is the bearing as seen from where the phone faces. For example, bearing 30
    // with heading 350 gives -320, and that value goes through Geo.delta from the stored angle.
    // When the bearing is null, this still tracks -h, but no arrow is drawn.
    cum[1] += Geo.delta(cum[1].toDouble(), b - h).toFloat()

    // Drawing reads these trailing animated values, never cum directly.
    val animHeading by animateFloatAsState(cum[0], animationSpec = tween(120), label = "rose")
    val animArrow by animateFloatAsState(cum[1], animationSpec = tween(120), label = "arrow")

    val title = Hop.t.title

    // These two values persist across recompositions, so the buzz fires only on a change from not
    // aligned to aligned, and a quick re-entry is rate-limited.
    var wasAligned by remember { mutableStateOf(false) }
    var lastBuzz by remember { mutableLongStateOf(0L) }

    // Both values must exist and their Geo.delta magnitude must be at most 10 degrees. A null in
    // either one turns off the haptic completely.
    val isAligned = bearing != null && heading != null &&
        abs(Geo.delta(heading.toDouble(), bearing)) <= 10.0

    // The effect restarts only when isAligned changes, not on every heading change. For example,
    // becoming aligned at t=0 buzzes, but leaving and re-entering at t=1000 ms does not, because
    // 1000 is not above 1500.
    LaunchedEffect(isAligned) {
        if (isAligned && !wasAligned && System.currentTimeMillis() - lastBuzz > 1_500L) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            lastBuzz = System.currentTimeMillis()
        }
        // This is updated whether or not a buzz fired, so the next false-to-true change is still
        // detected.
        wasAligned = isAligned
    }

    Box(
        modifier = modifier
            .padding(top = Space.s16, bottom = Space.s24)
            .widthIn(max = size)
            .fillMaxWidth(0.82f)
            .aspectRatio(1f)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The radius comes from the canvas size, not from the size parameter, which only caps
            // the width. aspectRatio keeps the area square, so r is half the side.
            val r = this.size.minDimension / 2f
            val center = Offset(this.size.width / 2f, this.size.height / 2f)

            // Face.
            drawCircle(color = c.surface1, radius = r)
            drawCircle(
                color = c.lineStrong, radius = r - 1.dp.toPx(),
                style = Stroke(width = 1.dp.toPx()),
            )

            // Heading rose (rotates opposite to heading).
            rotate(animHeading, pivot = center) {
                // There are 72 ticks 5 degrees apart. Every 18th tick (0, 90, 180, 270) is a
                // cardinal, every 6th marks 30 degrees, and the rest are short.
                for (i in 0 until 72) {
                    val isMajor = i % 18 == 0 // cardinals
                    val isMid = i % 6 == 0 // 30°
                    val length = when {
                        isMajor -> 16.dp.toPx()
                        isMid -> 10.dp.toPx()
                        else -> 5.dp.toPx()
                    }
                    val a = Math.toRadians(i * 5.0)
                    val outer = r - 8.dp.toPx()
                    val inner = outer - length
                    // Angles run clockwise from up, so x adds sin and y subtracts cos, because
                    // screen y grows downward. Each tick runs inward from 8 dp inside the rim.
                    val p1 = Offset(center.x + (outer * sin(a)).toFloat(), center.y - (outer * cos(a)).toFloat())
                    val p2 = Offset(center.x + (inner * sin(a)).toFloat(), center.y - (inner * cos(a)).toFloat())
                    drawLine(
                        color = if (isMajor) c.inkPrimary else c.inkTertiary,
                        start = p1, end = p2,
                        strokeWidth = if (isMajor) 2.5.dp.toPx() else 1.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
                // Cardinal letters (counter-rotate so they stay upright).
                val cardinalsDeg = listOf("N" to 0.0, "E" to 90.0, "S" to 180.0, "W" to 270.0)
                cardinalsDeg.forEach { (label, deg) ->
                    val color = if (label == "N") northColor else c.inkSecondary
                    // Passing -animHeading cancels the rose rotation around each letter's own
                    // point, so the letter stays upright while its position still turns.
                    cardinal(measurer, title.copy(color = color), label, deg, center, r - 40.dp.toPx(), -animHeading)
                }
            }

            // Fixed needle (pointing where you're facing).
            val top = center.y - r + 2.dp.toPx()
            // This is a triangle with its base on the top edge and its apex 10 dp lower, so it
            // points down into the dial along the facing direction.
            val needle = Path().apply {
                moveTo(center.x, top + 10.dp.toPx())
                lineTo(center.x - 7.dp.toPx(), top)
                lineTo(center.x + 7.dp.toPx(), top)
                close()
            }
            drawPath(needle, c.inkPrimary)

            // Gold arrow toward the bearing.
            if (bearing != null) {
                // A dimmed arrow keeps its colour at 35% alpha.
                val shownArrowColor = if (dimArrow) arrowColor.copy(alpha = 0.35f) else arrowColor
                rotate(animArrow, pivot = center) {
                    // Every arrow dimension scales with r. For example, r = 150 px puts the tip 93
                    // px above the centre and the tail 45 px below it, with barbs 25.5 px out and
                    // a shaft 19.4 px wide.
                    val len = 0.62f * r
                    val tail = 0.3f * r
                    val half = 0.17f * r
                    val nock = 0.02f * r
                    val arrow = Path().apply {
                        moveTo(center.x, center.y - len) // tip
                        lineTo(center.x + half, center.y + nock)
                        lineTo(center.x + half * 0.38f, center.y - nock)
                        lineTo(center.x + half * 0.38f, center.y + tail)
                        lineTo(center.x - half * 0.38f, center.y + tail)
                        lineTo(center.x - half * 0.38f, center.y - nock)
                        lineTo(center.x - half, center.y + nock)
                        close()
                    }
                    drawPath(arrow, shownArrowColor)
                }
            }

            // The hub is drawn last, so it covers the arrow's pivot.
            drawCircle(color = c.inkPrimary, radius = 4.dp.toPx(), center = center)
        }
    }
}

/**
 * Draws one label centred on the point ring px from center at deg clockwise from up, rotated about
 * that point by counterRotate.
 */
private fun DrawScope.cardinal(
    measurer: TextMeasurer,
    style: TextStyle,
    label: String,
    deg: Double,
    center: Offset,
    ring: Float,
    counterRotate: Float,
) {
    val a = Math.toRadians(deg)
    val p = Offset(center.x + (ring * sin(a)).toFloat(), center.y - (ring * cos(a)).toFloat())
    // The label is measured on every draw pass, so a change of style or label takes effect at
    // once.
    val measured = measurer.measure(label, style)
    // Counter-rotate each label so it stays upright as the rose turns.
    rotate(counterRotate, pivot = p) {
        drawText(
            measured,
            topLeft = Offset(p.x - measured.size.width / 2f, p.y - measured.size.height / 2f),
        )
    }
}
