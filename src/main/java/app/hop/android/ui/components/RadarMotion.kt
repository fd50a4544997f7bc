package app.hop.android.ui.components

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Spring motion for the radar. Each person holds a **position** `x` and a **velocity**
 * `v`, and is pulled toward its target by a damped spring, while the scene's scale
 * follows the same kind of spring. Nodes already at rest cost nothing.
 */
class RadarMotion {
    private class Item(var pos: Offset, var vel: Offset, var target: Offset)

    private val items = HashMap<String, Item>()
    private var started = false

    var scale = 1f
        private set
    private var scaleVel = 0f
    /** The scale the scene is heading for, not the eased value. */
    var scaleTarget = 1f
        private set

    /**
     * Start easing toward [target]. When [instant], or on the first call, jump there
     * at once. Returns the current eased scale.
     */
    fun scaleTowards(target: Float, instant: Boolean): Float {
        if (!started || instant) {
            scale = target
            scaleVel = 0f
        }
        started = true
        scaleTarget = target
        return scale
    }

    /**
     * Point the springs at [targets]. Entries missing from [targets] are dropped.
     */
    fun sync(targets: Map<String, Offset>, instant: Boolean) {
        // Springs for ids no longer in targets are removed here, so position() returns null for
        // anyone who has left.
        items.keys.retainAll(targets.keys)
        for ((id, tgt) in targets) {
            val item = items[id]
            if (item == null || instant) {
                // New arrivals (and an instant reset) snap in place: a person who has
                // not been placed has no position to glide from.
                items[id] = Item(tgt, Offset.Zero, tgt)
            } else {
                item.target = tgt
            }
        }
    }

    fun position(key: String): Offset? = items[key]?.pos

    /**
     * Advance every spring by [dt] seconds. Returns whether anything is still in
     * motion. Uses semi-implicit Euler over fixed sub-steps so the result does not
     * depend on the frame rate.
     */
    fun step(dt: Float): Boolean {
        // A zero or negative dt integrates nothing; it only reports whether anything is still
        // moving.
        if (dt <= 0f) return moving
        // A 0.1 s ceiling with 1/120 s sub-steps means even a half-second stall runs at most 12
        // sub-steps.
        var remaining = dt.coerceAtMost(0.1f) // clamp long stalls
        while (remaining > 0f) {
            val h = min(remaining, MAX_STEP)
            remaining -= h

            for (item in items.values) {
                // Items exactly at rest are skipped, so a settled scene costs only this comparison
                // per person.
                if (item.pos == item.target && item.vel == Offset.Zero) continue
                val accel = (item.target - item.pos) * STIFFNESS - item.vel * DAMPING
                // Velocity is updated first and the new velocity moves the position; this order is
                // what makes the step semi-implicit.
                item.vel += accel * h
                item.pos += item.vel * h
                // The damped spring only approaches its target, so without this snap moving would
                // never turn false.
                if ((item.target - item.pos).getDistance() < SETTLE_PX && item.vel.getDistance() < 1.6f) {
                    item.pos = item.target
                    item.vel = Offset.Zero
                }
            }

            if (scale != scaleTarget || scaleVel != 0f) {
                val accel = STIFFNESS * (scaleTarget - scale) - DAMPING * scaleVel
                scaleVel += accel * h
                scale += scaleVel * h
                // Same snap for the scale, so scale reaches scaleTarget exactly.
                if (abs(scaleTarget - scale) < 0.001f && abs(scaleVel) < 0.004f) {
                    scale = scaleTarget
                    scaleVel = 0f
                }
            }
        }
        return moving
    }

    /** True while anything is still travelling. */
    val moving: Boolean
        get() {
            if (scale != scaleTarget) return true
            return items.values.any { it.pos != it.target }
        }

    companion object {
        /** Longest integration sub-step, in seconds. */
        const val MAX_STEP = 1f / 120f
        const val SETTLE_PX = 0.4f
        const val STIFFNESS = 180f

        // Damping ratio of about 0.85.
        val DAMPING = sqrt(STIFFNESS) * 1.7f
    }
}
