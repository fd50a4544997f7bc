package app.hop.android.ui.orbit

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2

/** Lerp Vec3 (t∈0..1). */
internal fun lerp(a: Vec3, b: Vec3, t: Float): Vec3 =
    Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t)

/** Góc giữa 2 vector (rad). clamp tránh acos(±1.0001)=NaN. */
internal fun angleBetween(a: Vec3, b: Vec3): Float =
    acos(a.normalized().dot(b.normalized()).coerceIn(-1f, 1f))

/** Độ sâu z chuẩn hoá về 0..1 theo radius. */
internal fun depthFactor(z: Float, radius: Float = 1.1f): Float =
    ((z / radius + 1f) / 2f).coerceIn(0f, 1f)

/**
 * Yaw quay mặt theo hướng dir (yaw θ hướng về (−sinθ,0,cosθ)).
 * nearestAngle chống giật khi vượt qua 2π.
 */
internal fun yawFacing(dir: Vec3, current: Float): Float =
    nearestAngle(atan2(-dir.x, dir.z), current)

/**
 * Bezier bậc 2 từ a tới b. Điểm điều khiển đẩy trung điểm ra ngoài tới
 * (1+bulge)×độ dài lớn nhất; khi a hoặc b ≈ 0 thì lệch theo Vec3.UP×(đầu kia)
 * (dự phòng trục X). Trả về samples+1 điểm.
 */
internal fun arc(a: Vec3, b: Vec3, samples: Int = 12, bulge: Float = 0.18f): List<Vec3> {
    val mid = lerp(a, b, 0.5f)
    // When either end sits at the origin, the midpoint direction cannot be trusted, so the curve
    // is pushed sideways off the other end instead.
    val control = if (a.length() < 0.001f || b.length() < 0.001f) {
        val axis = Vec3.UP.cross(if (a.length() < 0.001f) b else a)
        // The cross product with UP is zero when the other end lies on the vertical axis, so the X
        // axis is used instead.
        val dir = if (axis.length() < 0.001f) Vec3(1f, 0f, 0f) else axis.normalized()
        mid + dir * ((if (a.length() < 0.001f) b else a).length() * bulge)
    } else {
        val span = maxOf(a.length(), b.length())
        // With both ends at length 1 and bulge 0.18, the control point sits 1.18 out along the
        // midpoint direction. The lower bound stops it from falling inside the chord midpoint.
        mid.normalized() * (span * (1f + bulge)).coerceAtLeast(mid.length())
    }
    return (0..samples).map { i ->
        val t = i.toFloat() / samples
        val u = 1f - t
        // These Bernstein weights always sum to 1, so t=0 gives exactly a and t=1 gives exactly b.
        val wa = u * u
        val wc = 2f * u * t
        val wb = t * t
        Vec3(
            a.x * wa + control.x * wc + b.x * wb,
            a.y * wa + control.y * wc + b.y * wb,
            wa * a.z + wc * control.z + wb * b.z,
        )
    }
}

/**
 * Điểm dọc polyline theo độ dài cung. Suy biến: rỗng→ZERO, 1 điểm→nó,
 * tổng dài 0→điểm đầu. t coerce 0..1.
 */
internal fun along(points: List<Vec3>, t: Float): Vec3 {
    if (points.isEmpty()) return Vec3.ZERO
    if (points.size == 1) return points[0]
    val seg = points.zipWithNext { a, b -> (b - a).length() }
    val total = seg.sum()
    if (total <= 0f) return points[0]
    // d is the arc distance still to travel. Each segment fully passed is subtracted below.
    var d = t.coerceIn(0f, 1f) * total
    for (i in seg.indices) {
        // Zero-length segments from repeated points use weight 0 to avoid dividing by zero.
        if (d <= seg[i]) return lerp(points[i], points[i + 1], if (seg[i] == 0f) 0f else d / seg[i])
        d -= seg[i]
    }
    // Reached only when rounding leaves d slightly above the summed lengths.
    return points.last()
}

/** count điểm chia đều dọc polyline (tỉ lệ i/(count+1), i = 1..count). */
internal fun inside(points: List<Vec3>, count: Int): List<Vec3> =
    (1..count).map { i -> along(points, i / (count + 1f)) }

/** Ease-in-out cubic 0..1. */
internal fun easeInOut(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // Both branches give 0.5 at x=0.5, so the curve is continuous.
    return if (x < 0.5f) 4f * x * x * x else 1f - (-2f * x + 2f).let { it * it * it } / 2f
}

/** Ease-out-back 0..1: vượt 1 nhẹ rồi đỗ. */
internal fun easeOutBack(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // The overshoot amount. The curve still gives 0 at x=0 and exactly 1 at x=1.
    val c = 1.4f
    val u = x - 1f
    return 1f + (c + 1f) * u * u * u + c * u * u
}

/** True khi |a − b| ≤ eps. */
internal fun near(a: Float, b: Float, eps: Float = 0.001f): Boolean = abs(a - b) <= eps

/** Góc tương đương với angle gần reference nhất (cộng/trừ bội 2π). */
internal fun nearestAngle(angle: Float, reference: Float): Float {
    val tau = 6.2831855f
    var a = angle
    // The result lands in (reference−π, reference+π]. For example, angle 6.2 with reference 0
    // gives about −0.083.
    while (a - reference > PI) a -= tau
    while (a - reference < -PI) a += tau
    return a
}
