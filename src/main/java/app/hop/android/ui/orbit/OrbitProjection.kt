package app.hop.android.ui.orbit

import kotlin.math.cos
import kotlin.math.sin

/**
 * Phép chiếu phối cảnh: xoay yaw rồi pitch, sau đó chiếu lên màn hình.
 * cos/sin được tính một lần khi tạo.
 */
internal class OrbitProjection(
    val yaw: Float,
    val pitch: Float,
    val zoom: Float,
    val width: Float,
    val height: Float,
    val unitPx: Float = minOf(width, height) * 0.46f,
    val distance: Float = DISTANCE,
    // Tâm dọc trên màn hình; mặc định giữa khung.
    val centerY: Float = height / 2f,
) {
    companion object {
        /** Khoảng cách camera mặc định. */
        const val DISTANCE = 3.2f
    }

    private val cy = cos(yaw)
    private val sy = sin(yaw)
    private val cp = cos(pitch)
    private val sp = sin(pitch)
    val centerX = width / 2f

    fun rotate(x: Float, y: Float, z: Float): Vec3 {
        val xa = x * cy + z * sy
        val ya = y
        val za = -x * sy + z * cy
        val yb = ya * cp - za * sp
        val zb = ya * sp + za * cp
        return Vec3(xa, yb, zb)
    }

    /** Tỉ lệ phối cảnh tại độ sâu z; mẫu số chặn dưới 0.2. */
    fun scaleAt(z: Float): Float =
        (unitPx * zoom * distance) / (distance - z).coerceAtLeast(0.2f)

    /**
     * Chiếu (x,y,z) vào out[at..at+3] = sx, sy, độ sâu sau xoay, tỉ lệ; không cấp phát.
     */
    fun project(x: Float, y: Float, z: Float, out: FloatArray, at: Int = 0) {
        // This repeats rotate() inline so that projecting allocates no Vec3.
        val xa = x * cy + z * sy
        val za = -x * sy + z * cy
        val zb = y * sp + za * cp
        // At depth 0 the scale equals unitPx×zoom. With the default distance 3.2, any depth ≥ 3.0
        // is capped at 16× that.
        val sc = scaleAt(zb)
        out[at] = centerX + xa * sc
        // Screen y grows downward, so the rotated y is subtracted.
        out[at + 1] = centerY - (y * cp - za * sp) * sc
        out[at + 2] = zb
        out[at + 3] = sc
    }

    /**
     * out must hold at least at+4 floats.
     */
    fun project(v: Vec3, out: FloatArray, at: Int = 0) = project(v.x, v.y, v.z, out, at)
}
