/*
 * Turns Android sensor readings into a stream of smoothed magnetic compass headings. isAvailable
 * checks for the same sensor sets that headings needs, so callers can test before collecting.
 * Inside headings, a rotation-vector event fills a shared rotation matrix. Without a rotation
 * vector, a magnetometer event fills it once an accelerometer reading exists. emitHeading then
 * remaps that matrix for display rotation and pitch, smooths it and sends the result. All state
 * lives in the callbackFlow block, so each collector gets its own listener, filter and accuracy
 * tracking.
 */
package app.hop.android.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Live compass heading. Prefers TYPE_ROTATION_VECTOR; falls back to
 * accel+mag for devices without it. Emits the phone's magnetic heading.
 */
object Compass {

    /**
     * True if the rotation vector exists, or both the magnetometer and accelerometer do; headings
     * uses the same test before it closes early.
     */
    fun isAvailable(context: Context): Boolean {
        val sm = context.getSystemService(SensorManager::class.java) ?: return false
        return sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null ||
            (sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null &&
                sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
    }

    fun headings(context: Context): Flow<Heading> = callbackFlow {
        val sm = context.getSystemService(SensorManager::class.java)
        // Without a sensor manager the flow completes at once with no headings.
        if (sm == null) {
            close(); return@callbackFlow
        }

        val rotSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val accSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if (rotSensor == null && (accSensor == null || magSensor == null)) {
            close(); return@callbackFlow
        }

        // Scratch buffers reused by every event; r is written by the listener branches just before
        // emitHeading reads it.
        val r = FloatArray(9)
        val remapped = FloatArray(9)
        val orientation = FloatArray(3)
        val gravity = FloatArray(3)
        val geomagnetic = FloatArray(3)
        var haveGravity = false
        // Starts at MEDIUM, so headings count as reliable until the magnetometer reports a lower
        // accuracy.
        var magAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        // Circular low-pass in sin/cos so the heading never wobbles across the 0/360 wrap.
        var sinLp = 0.0
        var cosLp = 0.0
        // The first azimuth seeds the filter directly, so early headings are not dragged toward
        // atan2 of the zero vector.
        var seeded = false

        fun emitHeading() {
            // This first pass only reads pitch from the unremapped matrix to choose the remapping
            // below.
            SensorManager.getOrientation(r, orientation)
            // orientation[1] is the phone's pitch. When the phone is pitched steeply
            // (past ~55°), remap against the Z axis so the heading stays stable in an
            // upright hold; otherwise use the mapping for the current display rotation.
            val pitchedUp = abs(Math.toDegrees(orientation[1].toDouble())) > 55.0
            val (up, down) = when (displayRotation(context)) {
                Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            }
            // When remapCoordinateSystem returns false, the unremapped matrix is used instead.
            val gotR = if (pitchedUp) {
                SensorManager.remapCoordinateSystem(r, up, SensorManager.AXIS_Z, remapped)
            } else {
                SensorManager.remapCoordinateSystem(r, up, down, remapped)
            }
            SensorManager.getOrientation(if (gotR) remapped else r, orientation)
            val az = orientation[0].toDouble() // radians, ~[-π, π]
            if (!seeded) {
                sinLp = sin(az); cosLp = cos(az); seeded = true
            } else {
                // Exponential blend: with SMOOTH 0.15, a previous sin of 0 and a new sin of 1 give
                // 0.15, moving 15% toward each new reading.
                sinLp += (sin(az) - sinLp) * SMOOTH
                cosLp += (cos(az) - cosLp) * SMOOTH
            }
            val deg = Math.toDegrees(atan2(sinLp, cosLp))
            // atan2 yields -180 to 180 degrees; this folds it into 0 up to 360, e.g. -90 becomes
            // 270.
            val mag = ((deg % 360) + 360) % 360
            // trySend does not suspend; a value the channel cannot accept is dropped rather than
            // blocking the sensor callback.
            trySend(Heading(mag.toFloat(), magAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM))
        }

        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                when (e.sensor.type) {
                    Sensor.TYPE_ROTATION_VECTOR -> {
                        SensorManager.getRotationMatrixFromVector(r, e.values)
                        emitHeading()
                    }
                    Sensor.TYPE_ACCELEROMETER -> {
                        // Only the latest accelerometer sample is kept; the heading is computed
                        // when the next magnetometer sample arrives.
                        System.arraycopy(e.values, 0, gravity, 0, 3)
                        haveGravity = true
                    }
                    Sensor.TYPE_MAGNETIC_FIELD -> {
                        System.arraycopy(e.values, 0, geomagnetic, 0, 3)
                        // This path runs only without a rotation vector, so magnetometer events
                        // never emit a second heading; a false getRotationMatrix skips the event.
                        if (rotSensor == null && haveGravity &&
                            SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)
                        ) emitHeading()
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                // Only magnetometer accuracy affects the reliable flag.
                if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) magAccuracy = accuracy
            }
        }

        val delay = SensorManager.SENSOR_DELAY_UI
        // In the fallback path the accelerometer is registered here and the magnetometer just
        // below.
        if (rotSensor != null) sm.registerListener(listener, rotSensor, delay)
        else sm.registerListener(listener, accSensor, delay)
        // The magnetometer is also registered alongside the rotation vector for its accuracy reports.
        if (magSensor != null) sm.registerListener(listener, magSensor, delay)
        // Suspends until the collector cancels, then unregisters the listener from every sensor.
        awaitClose { sm.unregisterListener(listener) }
    }

    @Suppress("DEPRECATION")
    private fun displayRotation(context: Context): Int =
        if (Build.VERSION.SDK_INT >= 30) {
            // No display gives ROTATION_0, which selects the default X/Y mapping.
            context.display?.rotation ?: Surface.ROTATION_0
        } else {
            context.getSystemService(WindowManager::class.java)?.defaultDisplay?.rotation
                ?: Surface.ROTATION_0
        }

    /** One-pole blend for heading smoothing (in sin/cos space). */
    private const val SMOOTH = 0.15
}
