package app.hop.android.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** Half-angle (rad) of the corridor kept clear on the side facing the center (~35°). */
private const val CORRIDOR_HALF = 0.6108652381980153

/** Rows stacked behind one relay. */
private const val MAX_ROWS = 3

/** Upper bound on nodes drawn before the rest collapse into the "+N" chip. */
const val RADAR_MAX_INTERNET = 12

/** The smallest the internet headroom may shrink. */
const val RADAR_MIN_SCALE = 0.4f

/**
 * The concentric ring radii for the given headroom [scale], derived from [g]. The innermost ring is
 * the floor `g.r1`; the outer ring sits between it and the full headroom edge `g.r3Full` according to
 * [scale], and the middle ring halfway between the two.
 */
fun ringRadii(g: RadarGeometry, scale: Float): List<Float> {
    // Clamping keeps the outer ring between `r1` and `r3Full`. For example, r1 = 40, r3Full = 100
    // and scale 0.5 give rings 40, 55, 70.
    val s = scale.coerceIn(0f, 1f)
    val outer = g.r1 + s * (g.r3Full - g.r1)
    return listOf(g.r1, (g.r1 + outer) / 2f, outer)
}

/** The relay label's bounding rect when centered just below [at]. */
fun relayLabel(g: RadarGeometry, at: Offset): Rect {
    val left = at.x - g.label.width / 2f
    val top = at.y + g.relayHalf + g.gap * 0.15f
    return Rect(Offset(left, top), g.label)
}

/**
 * The relay-node anchor direction (unit vector from the center): the top-right corner.
 */
fun cornerDir(g: RadarGeometry): Offset {
    val c = g.center
    val far = Offset(g.size.width, 0f)
    val v = far - c
    // Floored at 1 to avoid dividing by zero when the center sits on the corner.
    val len = maxOf(1f, hypot(v.x.toDouble(), v.y.toDouble()).toFloat())
    return Offset(v.x / len, v.y / len)
}

/** Spacing between neighbouring cluster nodes and between rows. */
private fun pitch(g: RadarGeometry): Float = 2f * g.nodeR + g.gap * 0.5f

/** View rect inset by the canvas margin (where nodes and labels must stay). */
private fun view(g: RadarGeometry): Rect =
    Rect(g.margin, g.margin, g.size.width - g.margin, g.size.height - g.margin)

/**
 * True when a relay node at [at] fits the current [r3] headroom and stays inside the canvas: its
 * dot and its (centered) label must lie within the margin inset and keep at least `r3 + margin`
 * away from the center.
 */
private fun relayFits(at: Offset, g: RadarGeometry, r3: Float): Boolean {
    val view = view(g)
    val node = Rect(at - Offset(g.relayHalf, g.relayHalf), Size(2 * g.relayHalf, 2 * g.relayHalf))
    val label = relayLabel(g, at)
    // Distance is measured to the rect's nearest point, so the whole dot and label clear the disc.
    val disc = r3 + g.margin
    return view.containsRect(node) &&
        view.containsRect(label) &&
        distanceTo(g.center, node) >= disc &&
        distanceTo(g.center, label) >= disc
}

/**
 * A relay-node position along the corner ray that fits [r3]. Walks outward from [r3] up to the
 * half-diagonal of the canvas and returns the nearest fit, or `null` when none fits.
 */
fun relayFor(g: RadarGeometry, r3: Float): Offset? {
    val dir = cornerDir(g)
    val end = hypot((g.size.width / 2).toDouble(), (g.size.height / 2).toDouble()).toFloat()
    // Floored at 0.5 so the walk still advances when `gap` is zero.
    val step = maxOf(0.5f, g.gap * 0.1f)
    var d = r3
    while (d <= end) {
        val at = g.center + dir * d
        if (relayFits(at, g, r3)) return at
        d += step
    }
    return null
}

/** Nearest distance from [p] to the solid [r], or 0 when [p] is inside it. */
private fun distanceTo(p: Offset, r: Rect): Float {
    val nx = p.x.coerceIn(r.left, r.right)
    val ny = p.y.coerceIn(r.top, r.bottom)
    return hypot((p.x - nx).toDouble(), (p.y - ny).toDouble()).toFloat()
}

/**
 * Picks up to [count] distinct, non-overlapping positions fanned around [relay] in up to [MAX_ROWS]
 * rows — never on the relay label, never inside the [r3] headroom, and kept within the canvas. Rows
 * further out hold more candidates, and odd rows are staggered to interleave. Candidates with more
 * room for a name (see `nameRoom`) are preferred, then those closer to the outward heading.
 */
fun clusterSlots(count: Int, g: RadarGeometry, relay: Offset, r3: Float): List<Offset> {
    if (count <= 0) return emptyList()
    val out = ArrayList<Offset>(count)
    val view = view(g)
    val keepOut = relayLabel(g, relay).inflate(g.gap * 0.2f)
    val pitch = pitch(g)
    val away = relay - g.center
    val heading = atan2(away.y.toDouble(), away.x.toDouble())
    val minDist = r3 + g.margin + 2 * g.nodeR
    // Largest angle off the heading (≈ π − CORRIDOR_HALF), leaving the side facing the center clear.
    val maxArc = 2.5307274153917776
    for (row in 0 until MAX_ROWS) {
        // Row 0 sits just clear of the relay square, and each further row adds one pitch. With
        // relayHalf 12, nodeR 10 and gap 8, the radii are 30, 54 and 78.
        val radius = row * pitch + (g.relayHalf + g.nodeR + g.gap)
        // This is the angle whose arc at this radius equals one pitch. Outer rows get a smaller
        // step and so more candidates: 24/30 = 0.8 rad, but 24/78 ≈ 0.31 rad.
        val step = (pitch / radius).toDouble()
        val perSide = floor(maxArc / step).toInt() + 1
        // Odd rows shift by half a step so their nodes fall between those of the neighbouring
        // rows.
        val stagger = if (row % 2 == 1) step / 2 else 0.0
        val candidates = ArrayList<Triple<Offset, Int, Double>>()
        // The range overshoots `maxArc` on both sides so that the stagger cannot leave an edge
        // uncovered. The check below trims the excess.
        for (k in 0..perSide * 2 + 1) {
            // Alternate sides of the heading: 0, -1, +1, -2, +2, ...
            val angleOff = (if (k % 2 == 0) k / 2 else -(k + 1) / 2) * step + stagger
            if (abs(angleOff) > maxArc) continue
            val angle = heading + angleOff
            val r = radius.toDouble()
            val at = Offset(
                (r * cos(angle)).toFloat() + relay.x,
                relay.y + (r * sin(angle)).toFloat()
            )
            if (at.x - g.nodeR < view.left || at.x + g.nodeR > view.right) continue
            if (at.y - g.nodeR < view.top || at.y + g.nodeR > view.bottom) continue
            if ((at - g.center).getDistance() < minDist) continue
            if (circleHitsRect(at, g.nodeR, keepOut)) continue
            // The connector from the relay to the node must not cross the label, not just the node
            // itself.
            if (segmentHitsRect(relay, at, keepOut)) continue
            candidates.add(Triple(at, nameRoom(at, relay, g, view), abs(angleOff)))
        }
        // More name room sorts first. Ties go to the candidate nearer the outward heading.
        val sorted = candidates.sortedWith(
            compareBy<Triple<Offset, Int, Double>>({ -it.second }, { it.third })
        )
        for ((at) in sorted) {
            // Spacing is checked against every slot accepted so far, including earlier rows. With
            // nodeR = 10 and gap = 8, pitch is 24, so centers closer than 22.8 are rejected.
            if (out.any { (it - at).getDistance() < 0.95f * pitch }) continue
            out.add(at)
            if (out.size == count) return out
        }
    }
    // This may hold fewer than `count` slots, and callers compare the size.
    return out
}

/** Whether a circle of radius [nodeR] centered at [c] overlaps the solid rect [r]. */
private fun circleHitsRect(c: Offset, nodeR: Float, r: Rect): Boolean {
    val nx = c.x.coerceIn(r.left, r.right)
    val ny = c.y.coerceIn(r.top, r.bottom)
    return hypot((c.x - nx).toDouble(), (c.y - ny).toDouble()).toFloat() < nodeR
}

/** Whether [r] lies fully within this rect. */
private fun Rect.containsRect(r: Rect): Boolean = r.left >= left && r.top >= top && r.right <= right && r.bottom <= bottom

/** Whether the straight segment [a]→[b] passes through the solid rect [r]. */
private fun segmentHitsRect(a: Offset, b: Offset, r: Rect): Boolean {
    for (k in 1..9) {
        // Only interior points t = 0.1…0.9 are sampled, and the node end is covered by
        // `circleHitsRect`.
        val t = k / 10f
        val pt = Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
        if (r.contains(pt)) return true
    }
    return false
}

/**
 * A rough measure of the room for a name beside [at]: the horizontal space on the side away from
 * [relay] (capped by the label width) plus the vertical space to the nearer edge of [v] (capped by
 * the label height), in half-gap units.
 */
private fun nameRoom(at: Offset, relay: Offset, g: RadarGeometry, v: Rect): Int {
    val horizontal =
        (if (at.x >= relay.x) v.right - at.x else at.x - v.left) - g.nodeR
    val cappedHorizontal = horizontal.coerceAtMost(g.label.width * 1.3f)
    val vertical = min(at.y - v.top, v.bottom - at.y).coerceAtMost(g.label.height * 2f)
    // The divisor is floored at 1, and truncation makes close rooms tie so the angle decides.
    return ((cappedHorizontal + vertical) / maxOf(1f, g.gap * 0.5f)).toInt()
}

/* ---------- responsive internet fit ---------- */

/**
 * Fits [count] internet heads: tries to show as many as possible (at most [maxShown]), shrinking the
 * headroom scale from 1 down to [RADAR_MIN_SCALE] in 0.05 steps, with the relay placed along the
 * corner ray and the nodes clustered behind it. When not every head is shown, one extra slot is
 * reserved for the "+N" chip.
 *
 * If nothing fits, everything is hidden at the minimum scale and a single slot is placed near the
 * relay (or [RadarGeometry.corner] when no relay position fits).
 */
fun fitInternet(count: Int, g: RadarGeometry, maxShown: Int = RADAR_MAX_INTERNET): InternetFit {
    if (count <= 0) return InternetFit(1f, 0, 0, g.corner, emptyList())

    // Every scale is tried before `shown` drops by one, so showing more nodes wins over keeping
    // more headroom. At shown = 0 one slot is still needed for the chip.
    for (shown in min(count, maxShown) downTo 0) {
        // The extra slot holds the "+N" chip.
        val slotCount = shown + if (count > shown) 1 else 0
        var scale = 1f
        // Stop just under RADAR_MIN_SCALE so the floor itself is still tried.
        while (scale >= 0.39990002f) {
            val r3 = ringRadii(g, scale)[2]
            val relay = relayFor(g, r3)
            if (relay != null) {
                val slots = clusterSlots(slotCount, g, relay, r3)
                if (slots.size == slotCount) {
                    return InternetFit(scale, shown, count - shown, relay, slots)
                }
            }
            scale -= 0.05f
        }
    }

    val fallbackR3 = ringRadii(g, RADAR_MIN_SCALE)[2]
    val fallbackBase = relayFor(g, fallbackR3) ?: g.corner
    val fallbackSlots = clusterSlots(1, g, fallbackBase, fallbackR3).ifEmpty {
        // This fallback slot sits three relay half-sizes below the base and is not checked against
        // the canvas.
        listOf(fallbackBase + Offset(0f, g.relayHalf * 3))
    }
    return InternetFit(RADAR_MIN_SCALE, 0, count, fallbackBase, fallbackSlots)
}
