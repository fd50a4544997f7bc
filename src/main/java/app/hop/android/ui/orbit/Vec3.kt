package app.hop.android.ui.orbit

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A point or direction in the orbit scene; y points up, You sit at [ZERO]. */
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Float) = Vec3(x * k, y * k, z * k)

    fun dot(o: Vec3): Float = x * o.x + y * o.y + z * o.z
    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length(): Float = sqrt(dot(this))

    /** Unit vector in the same direction; the zero vector stays zero. */
    fun normalized(): Vec3 {
        val l = length()
        return if (l == 0f) ZERO else this * (1f / l)
    }

    companion object {
        val ZERO = Vec3(0f, 0f, 0f)
        val UP = Vec3(0f, 1f, 0f)

        /** Unit vector at longitude [phi] (atan2(x, z)) and latitude [lat] (asin(y)), in radians. */
        fun fromAngles(phi: Float, lat: Float) =
            Vec3(sin(phi) * cos(lat), sin(lat), cos(phi) * cos(lat))
    }
}
