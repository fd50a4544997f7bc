/*
 * Magnetic heading in degrees plus a reliability flag. trueDegrees adds the declination at the
 * point, at zero altitude and the given time, so 350 + 15 wraps to 5. A null point returns the
 * magnetic heading unchanged.
 */
package app.hop.android.location

import android.hardware.GeomagneticField
import app.hop.core.model.GeoPoint

data class Heading(val magneticDegrees: Float, val reliable: Boolean) {

    /** Magnetic heading corrected by the local declination to a true-north bearing. */
    fun trueDegrees(at: GeoPoint?, nowMs: Long = System.currentTimeMillis()): Float {
        if (at == null) return magneticDegrees
        val field = GeomagneticField(
            at.latitude.toFloat(),
            at.longitude.toFloat(),
            0f,
            nowMs,
        )
        return ((magneticDegrees + field.declination) % 360f + 360f) % 360f
    }
}
