/*
 * Draws line icons in code. Glyph sizes a Canvas, adds a description only when one is given, and
 * on each draw pass builds a GlyphPen. The pen maps points on a 24-unit grid onto the canvas, and
 * its draw method builds each [G] value from five primitives: line, poly, circle, rect and arc.
 * All primitives share one colour and one stroke. [filled] only changes the branches that read it;
 * some shapes are always filled and some always stroked.
 */
package app.hop.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop

/** Icon-slot type of the block rows: a [G] glyph. */
typealias IconGlyph = G

/**
 * Draws [g] as a plain line icon on a 24-unit grid. [filled] fills the closed shapes (the active
 * state of a tab or toggle). Without [contentDescription] the icon is decorative.
 */
@Composable
fun Glyph(
    g: G,
    tint: Color = Hop.c.inkPrimary,
    contentDescription: String? = null,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
) {
    // With no description, no semantics are added, so screen readers skip the icon and the
    // surrounding control can speak for it.
    val m = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier
    // A new pen is made on each draw pass, so its unit always matches the current canvas size.
    Canvas(m.size(size)) { GlyphPen(this, tint, filled).draw(g) }
}

/** Drawing on the 24-unit icon grid, scaled to the canvas. */
private class GlyphPen(val s: DrawScope, val color: Color, val filled: Boolean) {
    /**
     * Pixels per grid unit, taken from the smaller side: a 24dp icon at density 3 is 72px, so u =
     * 3. On a non-square canvas the icon is drawn from the top-left at the smaller side's scale,
     * not centred.
     */
    val u = s.size.minDimension / 24f
    /**
     * The stroke is 1.8 units wide and scales with the icon, giving 5.4px when u = 3. Round caps
     * and joins soften the ends and corners.
     */
    val stroke = Stroke(width = 1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)

    fun p(x: Float, y: Float) = Offset(x * u, y * u)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
        s.drawLine(color, p(x1, y1), p(x2, y2), stroke.width, StrokeCap.Round)
    /**
     * [xy] holds x,y pairs and needs an even count of at least two. The first pair moves the pen
     * and each later pair adds a segment. The path stays open unless [close] is set, and [fill]
     * fills it instead of stroking it.
     */
    fun poly(vararg xy: Float, close: Boolean = false, fill: Boolean = false) {
        val path = Path()
        path.moveTo(xy[0] * u, xy[1] * u)
        var i = 2
        while (i < xy.size) { path.lineTo(xy[i] * u, xy[i + 1] * u); i += 2 }
        if (close) path.close()
        s.drawPath(path, color, style = if (fill) Fill else stroke)
    }
    fun circle(cx: Float, cy: Float, r: Float, fill: Boolean = false) =
        s.drawCircle(color, r * u, p(cx, cy), style = if (fill) Fill else stroke)
    /**
     * (x, y) is the top-left corner, and the corner radius defaults to 2 units.
     */
    fun rect(x: Float, y: Float, w: Float, h: Float, r: Float = 2f, fill: Boolean = false) =
        s.drawRoundRect(color, p(x, y), Size(w * u, h * u), CornerRadius(r * u), style = if (fill) Fill else stroke)
    /**
     * Angles are in degrees, starting at the right and growing clockwise. The bounding square's
     * corner is (cx − r, cy − r), and useCenter is false, so only the curve is drawn, with no
     * wedge.
     */
    fun arc(cx: Float, cy: Float, r: Float, start: Float, sweep: Float) =
        s.drawArc(color, start, sweep, false, p(cx - r, cy - r), Size(2 * r * u, 2 * r * u), style = stroke)

    fun draw(g: G) {
        when (g) {
            // MESH_ACTIVE always fills its centre dot, while MESH_SEARCHING and MESH_NOBODY fill
            // it only when [filled] is set. The searching arcs, 200°–340° and 210°–330°, cover
            // only the upper side.
            G.MESH_ACTIVE -> { circle(12f, 12f, 3f, fill = true); circle(12f, 12f, 7f); circle(12f, 12f, 10.5f) }
            G.MESH_SEARCHING -> { circle(12f, 12f, 3f, fill = filled); arc(12f, 12f, 7f, 200f, 140f); arc(12f, 12f, 10.5f, 210f, 120f) }
            G.MESH_NOBODY -> { circle(12f, 12f, 3f, fill = filled); circle(12f, 12f, 9f); line(5f, 19f, 19f, 5f) }
            G.CHATS -> { poly(4f, 5f, 20f, 5f, 20f, 16f, 10f, 16f, 5f, 20f, 6f, 16f, 4f, 16f, close = true, fill = filled)
                if (!filled) poly(4f, 5f, 20f, 5f, 20f, 16f, 10f, 16f, 5f, 20f, 6f, 16f, 4f, 16f, close = true) }
            G.NEARBY -> { circle(12f, 12f, 2.5f, fill = true); arc(12f, 12f, 6f, -60f, 120f); arc(12f, 12f, 6f, 120f, 120f)
                arc(12f, 12f, 10f, -50f, 100f); arc(12f, 12f, 10f, 130f, 100f) }
            G.YOU -> { circle(12f, 8f, 4f, fill = filled); arc(12f, 21f, 8f, 180f, 180f) }
            G.BACK -> poly(15f, 4f, 7f, 12f, 15f, 20f)
            G.SEND -> { poly(3f, 11f, 21f, 3f, 14f, 21f, 11f, 13f, close = true, fill = filled); if (!filled) line(11f, 13f, 21f, 3f) }
            G.PLUS -> { line(12f, 4f, 12f, 20f); line(4f, 12f, 20f, 12f) }
            G.CHEVRON -> poly(9f, 5f, 16f, 12f, 9f, 19f)
            G.MORE -> { circle(5f, 12f, 1.6f, fill = true); circle(12f, 12f, 1.6f, fill = true); circle(19f, 12f, 1.6f, fill = true) }
            G.CLOSE -> { line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f) }
            G.PEN -> { poly(4f, 20f, 5f, 15f, 16f, 4f, 20f, 8f, 9f, 19f, close = true); line(14f, 6f, 18f, 10f) }
            G.QR -> { rect(3f, 3f, 7f, 7f, 1f); rect(14f, 3f, 7f, 7f, 1f); rect(3f, 14f, 7f, 7f, 1f)
                rect(15f, 15f, 2.5f, 2.5f, 0.5f, fill = true); rect(18.5f, 18.5f, 2.5f, 2.5f, 0.5f, fill = true) }
            G.SCAN -> { poly(3f, 8f, 3f, 3f, 8f, 3f); poly(16f, 3f, 21f, 3f, 21f, 8f); poly(21f, 16f, 21f, 21f, 16f, 21f)
                poly(8f, 21f, 3f, 21f, 3f, 16f); line(6f, 12f, 18f, 12f) }
            // When filled, the body is filled and then stroked again. A stroke reaches half its
            // width past the path, so a fill alone would look smaller than the outlined version.
            // LOCK_OPEN's shackle sweeps 160° instead of 180°, which leaves its right end open.
            G.LOCK -> { rect(5f, 11f, 14f, 10f, 2f, fill = filled); if (filled) rect(5f, 11f, 14f, 10f, 2f); arc(12f, 11f, 4.5f, 180f, 180f); line(7.5f, 11f, 7.5f, 10f); line(16.5f, 11f, 16.5f, 10f) }
            G.LOCK_OPEN -> { rect(5f, 11f, 14f, 10f, 2f, fill = filled); if (filled) rect(5f, 11f, 14f, 10f, 2f); arc(12f, 8f, 4.5f, 180f, 160f) }
            G.INFO -> { circle(12f, 12f, 9.5f); line(12f, 11f, 12f, 17f); circle(12f, 7.5f, 1.1f, fill = true) }
            G.ALARM -> { poly(12f, 3f, 22f, 20f, 2f, 20f, close = true, fill = filled); if (!filled) poly(12f, 3f, 22f, 20f, 2f, 20f, close = true)
                line(12f, 9f, 12f, 14f); circle(12f, 17f, 1f, fill = true) }
            G.WAITING -> { circle(12f, 12f, 9.5f); poly(12f, 7f, 12f, 12f, 15.5f, 14f) }
            G.IN_MESH -> { circle(6f, 12f, 2.5f); circle(18f, 6f, 2.5f); circle(18f, 18f, 2.5f); line(8.2f, 10.8f, 15.8f, 7.2f); line(8.2f, 13.2f, 15.8f, 16.8f) }
            G.FORWARDING -> { line(3f, 12f, 19f, 12f); poly(13f, 6f, 19f, 12f, 13f, 18f) }
            G.DELIVERED -> { poly(2f, 13f, 6f, 17f, 14f, 7f); poly(10f, 15f, 12f, 17f, 20f, 7f) }
            G.EXPIRED -> { circle(12f, 12f, 9.5f); line(5.5f, 18.5f, 18.5f, 5.5f) }
            G.CHECK -> poly(4f, 12.5f, 9.5f, 18f, 20f, 6f)
            // PAUSE and PLAY ignore [filled] and are always solid.
            G.PAUSE -> { rect(6f, 4f, 4f, 16f, 1f, fill = true); rect(14f, 4f, 4f, 16f, 1f, fill = true) }
            G.PLAY -> poly(7f, 4f, 19f, 12f, 7f, 20f, close = true, fill = true)
            // The arc runs from 300° through 0° round to 240°, leaving a 60° gap centred at the
            // top, where the poly draws the arrowhead.
            G.RESTART -> { arc(12f, 12f, 8f, -60f, 300f); poly(16f, 2.5f, 16f, 5.1f, 19f, 5.5f) }
            G.PHOTO -> { rect(3f, 5f, 18f, 14f, 2f); circle(8.5f, 10f, 1.8f); poly(3f, 17f, 9f, 12f, 13f, 15.5f, 16f, 13f, 21f, 17f) }
            G.TIMER -> { circle(12f, 13f, 8f); line(12f, 13f, 12f, 9f); line(9f, 2.5f, 15f, 2.5f) }
            G.REPLY -> { poly(9f, 5f, 3f, 11f, 9f, 17f); poly(3f, 11f, 14f, 11f); arc(14f, 17f, 6f, -90f, 90f) }
            G.COPY -> { rect(8f, 8f, 12f, 13f, 2f); poly(5f, 16f, 4f, 16f, 4f, 3f, 16f, 3f, 16f, 5f) }
            G.TRASH -> { line(3f, 6f, 21f, 6f); poly(9f, 6f, 9f, 3f, 15f, 3f, 15f, 6f); poly(5f, 6f, 6.5f, 21f, 17.5f, 21f, 19f, 6f); line(10f, 10f, 10f, 17f); line(14f, 10f, 14f, 17f) }
            G.PIN -> { circle(12f, 9f, 6f, fill = filled); if (filled) circle(12f, 9f, 6f); poly(7.5f, 13f, 12f, 21f, 16.5f, 13f); circle(12f, 9f, 2f, fill = !filled) }
            G.COMPASS -> { circle(12f, 12f, 9.5f); poly(15.5f, 8.5f, 13.5f, 13.5f, 8.5f, 15.5f, 10.5f, 10.5f, close = true, fill = true) }
            // A closed ten-vertex outline, always filled whatever [filled] says.
            G.PARTNER -> poly(12f, 2f, 14.8f, 8.6f, 22f, 9.3f, 16.5f, 14f, 18.2f, 21f, 12f, 17.3f, 5.8f, 21f, 7.5f, 14f, 2f, 9.3f, 9.2f, 8.6f, close = true, fill = true)
            G.WARNING -> { poly(12f, 3f, 22f, 20f, 2f, 20f, close = true); line(12f, 9f, 12f, 14f); circle(12f, 17f, 1f, fill = true) }
            // No pen helper draws ovals, so this calls the DrawScope directly with the pen's
            // colour, unit and stroke. The result is an 8×19-unit ellipse inside the circle.
            G.GLOBE -> { circle(12f, 12f, 9.5f); line(2.5f, 12f, 21.5f, 12f); s.drawOval(color, p(8f, 2.5f), Size(8f * u, 19f * u), style = stroke) }
            G.LINK -> { rect(2.5f, 8.5f, 11f, 7f, 3.5f); rect(10.5f, 8.5f, 11f, 7f, 3.5f) }
            G.PHONE -> { rect(6f, 2f, 12f, 20f, 2.5f); line(10.5f, 18.5f, 13.5f, 18.5f) }
            G.ROOM_BROADCAST -> { circle(12f, 12f, 2.5f, fill = true); arc(12f, 12f, 6.5f, 135f, 90f); arc(12f, 12f, 6.5f, -45f, 90f)
                arc(12f, 12f, 10.5f, 140f, 80f); arc(12f, 12f, 10.5f, -40f, 80f) }
            G.ROOM_PTT -> { rect(9f, 3f, 6f, 11f, 3f, fill = filled); if (filled) rect(9f, 3f, 6f, 11f, 3f); line(12f, 17f, 12f, 21f); arc(12f, 9f, 7f, 20f, 140f) }
            G.MIC -> { rect(9f, 3f, 6f, 11f, 3f, fill = filled); if (filled) rect(9f, 3f, 6f, 11f, 3f); arc(12f, 10f, 6.5f, 10f, 160f); line(12f, 16.5f, 12f, 21f) }
            // MIC_OFF and SPEAKER_OFF ignore [filled] and are always stroked.
            G.MIC_OFF -> { rect(9f, 3f, 6f, 11f, 3f); arc(12f, 10f, 6.5f, 10f, 160f); line(12f, 16.5f, 12f, 21f); line(4f, 4f, 20f, 20f) }
            G.HEADPHONES -> { arc(12f, 13f, 8.5f, 180f, 180f); rect(3.5f, 13f, 4f, 7f, 1.5f, fill = true); rect(16.5f, 13f, 4f, 7f, 1.5f, fill = true) }
            G.SPEAKER -> { poly(3f, 9f, 7f, 9f, 12f, 4f, 12f, 20f, 7f, 15f, 3f, 15f, close = true, fill = filled); if (!filled) poly(3f, 9f, 7f, 9f, 12f, 4f, 12f, 20f, 7f, 15f, 3f, 15f, close = true)
                arc(13f, 12f, 4f, -50f, 100f); arc(13f, 12f, 8f, -50f, 100f) }
            G.SPEAKER_OFF -> { poly(3f, 9f, 7f, 9f, 12f, 4f, 12f, 20f, 7f, 15f, 3f, 15f, close = true); line(15f, 9f, 21f, 15f); line(21f, 9f, 15f, 15f) }
            G.BATTERY -> { rect(2f, 7f, 18f, 10f, 2f); rect(20.5f, 10f, 2f, 4f, 0.8f, fill = true); rect(4.5f, 9.5f, 9f, 5f, 1f, fill = true) }
            // The three arcs share a centre at (12, 19), and each spans an equal angle either side
            // of 270°, so they open upward above the dot.
            G.WIFI -> { circle(12f, 18.5f, 1.5f, fill = true); arc(12f, 19f, 5.5f, 225f, 90f); arc(12f, 19f, 10f, 225f, 90f); arc(12f, 19f, 14.5f, 230f, 80f) }
            G.PRINT -> { rect(3f, 9f, 18f, 8f, 2f); poly(7f, 9f, 7f, 3f, 17f, 3f, 17f, 9f); rect(7f, 14f, 10f, 7f, 1f) }
            G.SHARE -> { circle(18f, 5f, 2.5f); circle(6f, 12f, 2.5f); circle(18f, 19f, 2.5f); line(8.2f, 10.8f, 15.8f, 6.2f); line(8.2f, 13.2f, 15.8f, 17.8f) }
            G.EYE -> { poly(2f, 12f, 7f, 6f, 12f, 5f, 17f, 6f, 22f, 12f, 17f, 18f, 12f, 19f, 7f, 18f, close = true); circle(12f, 12f, 3f, fill = filled) }
            G.FULLSCREEN -> { poly(3f, 9f, 3f, 3f, 9f, 3f); poly(15f, 3f, 21f, 3f, 21f, 9f); poly(21f, 15f, 21f, 21f, 15f, 21f); poly(9f, 21f, 3f, 21f, 3f, 15f) }
            G.NFC -> { rect(4f, 4f, 16f, 16f, 4f); arc(12f, 12f, 3f, -60f, 120f); arc(12f, 12f, 6f, -60f, 120f); circle(10f, 12f, 1.2f, fill = true) }
        }
    }
}
