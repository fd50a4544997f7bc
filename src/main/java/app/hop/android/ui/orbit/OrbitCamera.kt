package app.hop.android.ui.orbit

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

/**
 * The orbit view's camera, as a pure data-in / camera-state-out component: gesture input
 * mutates [yaw] / [pitch] / [zoom], [step] advances the inertia springs by a time
 * delta. No rendering here.
 *
 * The inertia model:
 *  - while the finger is down ([dragging]) position tracks the gesture 1:1 and
 * velocity is pinned at zero, so no spring fights the finger;
 *  - on release ([release]) the measured drag velocity seeds a friction decay that
 * coasts the globe to rest;
 *  - pitch and zoom rubber-band past their soft bounds — motion further past a bound
 * is damped by [RUBBER] — and an exponential spring eases the overshoot home;
 *  - [reset] glides yaw/pitch/zoom HOME together, yaw the shortest way around.
 */
internal class OrbitCamera(
    val defaultYaw: Float = 0.6f,
    val defaultPitch: Float = 0.58f,
    val defaultZoom: Float = 1f,
) {
    /** Camera angle / elevation / zoom; pitch and zoom rubber-band past their soft bounds. */
    var yaw: Float = defaultYaw
        private set
    var pitch: Float = defaultPitch
        private set
    var zoom: Float = defaultZoom
        private set

    /** The finger is down — yaw/pitch follow it 1:1. */
    var dragging = false
        private set

    /** Yaw velocity (rad/s) — release() seeds it from the drag, the coast carries it, friction decays it. */
    var yawVelocity = 0f
        private set
    var pitchVelocity = 0f
        private set

    /** A reset glide toward the default angles and zoom is in flight. */
    var resetting = false
        private set

    private var yawTarget = defaultYaw

    /** The destination yaw of a focus glide in flight, or null. */
    var focusYaw: Float? = null
        private set

    /** Move by the given angles; pitch rubber-bands past its soft bound. */
    fun drag(
        dYaw: Float,
        dPitch: Float,
    ) {
        // A drag cancels any reset or focus glide and any coast, so no animation fights the
        // finger.
        dragging = true
        resetting = false
        focusYaw = null
        yawVelocity = 0f
        pitchVelocity = 0f
        yaw += dYaw
        pitch = pitch + dPitch
        // Rubber-band pitch past its bounds: only moving FURTHER into the overshoot is damped.
        if (pitch > PITCH_SOFT) {
            // Pushing further scales the whole overshoot by RUBBER, not just the new step. From
            // 1.1, a +0.1 drag lands at 1.1 + 0.1 * 0.35 = 1.135. Moving back toward the bound is
            // undamped.
            pitch = PITCH_SOFT + (pitch - PITCH_SOFT) * (if (dPitch > 0f) RUBBER else 1f)
        } else if (pitch < -PITCH_SOFT) {
            pitch = -PITCH_SOFT + (pitch + PITCH_SOFT) * (if (dPitch < 0f) RUBBER else 1f)
        }
        // The hard cap holds however many rubber-banded drags pile up.
        pitch = pitch.coerceIn(-PITCH_HARD, PITCH_HARD)
    }

    /** Pinch-to-zoom: compounds multiplicatively; non-positive or NaN factors are ignored. */
    fun pinch(factor: Float) {
        if (factor <= 0f || factor.isNaN()) return
        // Only a reset is cancelled; a focus glide moves yaw alone and keeps going.
        resetting = false
        var z = zoom * factor
        // Rubber-band past each habitable bound.
        if (z > ZOOM_MAX && factor > 1f) {
            // Example: zoom 2.6 times 1.2 gives 3.12, banded to 2.6 + 0.52 * 0.35 = 2.782.
            z = ZOOM_MAX + (z - ZOOM_MAX) * RUBBER
        } else if (z < ZOOM_MIN && factor < 1f) {
            z = ZOOM_MIN - (ZOOM_MIN - z) * RUBBER
        }
        // Never leaves 0.45..3.2; step() springs anything outside 0.6..2.6 back.
        zoom = z.coerceIn(ZOOM_HARD_MIN, ZOOM_HARD_MAX)
    }

    /** The finger lifted: hand the gesture's measured angular velocity (rad/s) to the coast. */
    fun release(
        yawVel: Float,
        pitchVel: Float,
    ) {
        dragging = false
        // Clamp the fling speed.
        yawVelocity = yawVel.coerceIn(-MAX_FLING, MAX_FLING)
        pitchVelocity = pitchVel.coerceIn(-MAX_FLING, MAX_FLING)
    }

    /** Slide the view HOME — shortest way around for yaw, an exponential ease to rest. */
    fun reset() {
        resetting = true
        focusYaw = null
        yawVelocity = 0f
        pitchVelocity = 0f
        // Yaw eases to this target, not to defaultYaw itself, so the glide takes the shortest way
        // round.
        yawTarget = nearestAngle(defaultYaw, yaw)
    }

    /**
     * Glide the view to FACE [dir] (a view direction, e.g. a node's outward radial) along the
     * shortest arc, offset by [side]. Imperative like [reset], and — like
     * it — ignored while the finger is down.
     */
    fun focus(
        dir: Vec3,
        side: Float = 0f,
    ) {
        if (dragging) return
        resetting = false
        yawVelocity = 0f
        pitchVelocity = 0f
        // The nearest-arc target is only a destination; the easing walks the short way.
        focusYaw = nearestAngle(yawFacing(dir, yaw) + side, yaw)
    }

    /** Finish any in-flight reset or focus glide right now, leaving the camera at its destination at rest. */
    fun settleNow() {
        if (resetting) {
            // yawTarget may differ from defaultYaw by whole turns; it is the same view.
            yaw = yawTarget
            pitch = defaultPitch
            zoom = defaultZoom
            resetting = false
        }
        focusYaw?.let {
            yaw = it
            focusYaw = null
        }
        yawVelocity = 0f
        pitchVelocity = 0f
        // Pulling into the soft bounds lets isMoving() report false straight away.
        pitch = pitch.coerceIn(-PITCH_SOFT, PITCH_SOFT)
        zoom = zoom.coerceIn(ZOOM_MIN, ZOOM_MAX)
    }

    /**
     * Advance one frame: the coast friction-decays (scaled by [dt], so it feels the same at
     * any refresh rate), the reset/focus springs ease toward their targets, and anything
     * overshooting gently settles. [idleSpin] (rad/s) is the resting cinematic drift.
     * Returns the "still moving" flag for the render loop to stop on.
     */
    fun step(
        dt: Float,
        idleSpin: Float = 0f,
    ): Boolean {
        // A zero or negative dt advances nothing but still reports motion.
        if (dt <= 0f) return isMoving(idleSpin)
        // Returns false so the render loop stops while the gesture drives frames.
        if (dragging) return false // the finger owns the camera; nothing coasts under it

        // Frame-rate independent ease: two frames of dt/2 blend exactly as far as one of dt. With
        // SPRING 9 at dt = 1/60 each frame closes about 14% of the gap.
        fun blend(rate: Float): Float = 1f - exp(-dt * rate)

        if (resetting) {
            yaw += (yawTarget - yaw) * blend(SPRING)
            pitch += (defaultPitch - pitch) * blend(SPRING)
            zoom += (defaultZoom - zoom) * blend(SPRING)
            // All three snap together, so the reset ends on one frame.
            if (near(yaw, yawTarget, SNAP) && near(pitch, defaultPitch, SNAP) && near(zoom, defaultZoom, SNAP)) {
                yaw = yawTarget
                pitch = defaultPitch
                zoom = defaultZoom
                resetting = false
            }
        } else {
            val target = focusYaw
            if (target != null) {
                yaw += (target - yaw) * blend(FOCUS_SPRING)
                if (near(yaw, target, SNAP)) {
                    yaw = target
                    focusYaw = null
                }
            } else {
                yaw += yawVelocity * dt
                pitch += pitchVelocity * dt
                // Over one second the coast keeps e^-2.4, about 9% of its speed.
                val decay = exp(-dt * FRICTION)
                pitchVelocity *= decay
                // Resting drift: a coast faster than the drift, or against it, decays toward
                // it; a slower coast in the same direction eases up to it.
                yawVelocity =
                    when {
                        // With a drift, the velocity relaxes toward idleSpin instead of zero. From
                        // 1 rad/s it decays as (1 - 0.078) * decay + 0.078.
                        idleSpin == 0f -> yawVelocity * decay
                        abs(yawVelocity) > abs(idleSpin) ||
                        yawVelocity * idleSpin < 0f
                        -> {
                            (yawVelocity - idleSpin) * decay + idleSpin
                        }

                        else -> {
                            yawVelocity + (idleSpin - yawVelocity) * blend(IDLE_BLEND)
                        }
                    }
                // Only a spinless coast is zeroed; a drifting one settles on idleSpin and never
                // reaches zero.
                if (idleSpin == 0f && abs(yawVelocity) < STOP) yawVelocity = 0f
                if (abs(pitchVelocity) < STOP) pitchVelocity = 0f
            }
            // Overshoot past a bound eases home and kills its own momentum; once within
            // SNAP of the bound it lands exactly on it, so the camera comes to rest.
            if (pitch > PITCH_SOFT) {
                pitch += (PITCH_SOFT - pitch) * blend(SPRING)
                // Only momentum heading further out is killed; a coast back inside is kept.
                if (pitchVelocity > 0f) pitchVelocity = 0f
            }
            if (pitch < -PITCH_SOFT) {
                pitch += (-PITCH_SOFT - pitch) * blend(SPRING)
                if (pitchVelocity < 0f) pitchVelocity = 0f
            }
            if (zoom > ZOOM_MAX) zoom += (ZOOM_MAX - zoom) * blend(SPRING)
            if (zoom < ZOOM_MIN) zoom += (ZOOM_MIN - zoom) * blend(SPRING)
            // Without these snaps the exponential ease never lands, and isMoving() would stay
            // true.
            if (pitch > PITCH_SOFT && pitch - PITCH_SOFT < SNAP) pitch = PITCH_SOFT
            if (pitch < -PITCH_SOFT && -PITCH_SOFT - pitch < SNAP) pitch = -PITCH_SOFT
            if (zoom > ZOOM_MAX && zoom - ZOOM_MAX < SNAP) zoom = ZOOM_MAX
            if (zoom < ZOOM_MIN && ZOOM_MIN - zoom < SNAP) zoom = ZOOM_MIN
        }
        return isMoving(idleSpin)
    }

    /** True if the camera still animates on its own; false while the finger owns it. */
    fun isMoving(idleSpin: Float = 0f): Boolean =
        !dragging &&
            (
                resetting ||
                    focusYaw != null ||
                    idleSpin != 0f ||
                    abs(yawVelocity) > 0f ||
                    abs(pitchVelocity) > 0f ||
                    pitch > PITCH_SOFT ||
                    pitch < -PITCH_SOFT ||
                    zoom > ZOOM_MAX ||
                    zoom < ZOOM_MIN
            )

    companion object {
        // Inertia tuning.
        const val FRICTION = 2.4f
        const val IDLE_SPIN = 0.078f
        const val SPRING = 9f
        const val SNAP = 0.002f
        const val STOP = 0.01f
        const val MAX_FLING = 9f
        const val RUBBER = 0.35f
        const val PITCH_SOFT = 1.1f
        const val PITCH_HARD = 1.45f
        const val ZOOM_MIN = 0.6f
        const val ZOOM_MAX = 2.6f
        const val ZOOM_HARD_MIN = 0.45f
        const val ZOOM_HARD_MAX = 3.2f
        const val FOCUS_SPRING = 4.5f
        const val IDLE_BLEND = 0.9f

        /** Drag scale: half a turn across the given width. */
        fun radiansPerPx(widthPx: Float): Float = PI.toFloat() / max(1f, widthPx)
    }
}
