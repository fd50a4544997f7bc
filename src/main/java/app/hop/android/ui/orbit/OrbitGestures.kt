/*
 * Runs one pointer gesture at a time on the orbit view, reading events until every pointer lifts
 * and changing the camera and tap fields of the shared OrbitRuntime. Single-finger moves add up
 * drift and only become camera drags past touch slop. Any frame with two or more fingers pinches
 * instead and marks the gesture multitouch. After release, a gesture that neither dragged nor
 * pinched is handled as a tap; otherwise the camera gets a release velocity.
 */
package app.hop.android.ui.orbit

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

/**
 * Orbit gestures: one finger drags the camera once past the touch slop and flicks it on release,
 * two fingers pinch to zoom, a tap selects the node under it and a double tap resets the camera.
 */
internal suspend fun PointerInputScope.orbitGestures(
    rt: OrbitRuntime,
    tracker: VelocityTracker,
    onSelectState: State<(String?) -> Unit>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Fresh samples each gesture keep an earlier gesture's motion out of the flick velocity.
        tracker.resetTracking()
        tracker.addPosition(down.uptimeMillis, down.position)

        // Computed once from the current width, so drag steps and the flick share one scale.
        val radiansPerPx = OrbitCamera.radiansPerPx(size.width.toFloat())
        var drifted = Offset.Zero
        var dragging = false
        var multitouch = false
        val slop = viewConfiguration.touchSlop

        var event = awaitPointerEvent()
        while (true) {
            val pressed = event.changes.filter { it.pressed }
            if (pressed.isEmpty()) break

            if (pressed.size >= 2) {
                val zoom = event.calculateZoom()
                if (zoom != 1f) {
                    rt.camera.pinch(zoom)
                    rt.wake()
                }
                tracker.resetTracking()
                for (change in event.changes) change.consume()
                multitouch = true
            } else {
                val change = pressed[0]
                val step = change.positionChange()
                drifted += step
                tracker.addPosition(change.uptimeMillis, change.position)
                // Drift is cumulative, so slow motion still starts a drag once it totals more than
                // slop; after a pinch, dragging stays off for the rest of the gesture.
                if (!dragging && !multitouch && drifted.getDistance() > slop) dragging = true
                if (dragging) {
                    rt.camera.drag(step.x * radiansPerPx, step.y * radiansPerPx)
                    change.consume()
                    rt.wake()
                }
            }
            event = awaitPointerEvent()
        }

        if (!dragging && !multitouch) {
            // Two fast taps close together reset the camera.
            val now = down.uptimeMillis
            val doubleTap = now - rt.lastTapAt < viewConfiguration.doubleTapTimeoutMillis &&
                (down.position - rt.lastTapPos).getDistance() < 48.dp.toPx()
            // Zeroing after a double tap makes a third quick tap count as a single tap, not
            // another reset.
            rt.lastTapAt = if (doubleTap) 0L else now
            rt.lastTapPos = down.position

            if (doubleTap) {
                rt.camera.reset()
            } else {
                onSelectState.value(hitTest(rt.hits, down.position, 26.dp.toPx()))
            }
        } else {
            // Only a pure drag passes its velocity; a gesture that pinched releases with zero.
            val flick = if (dragging && !multitouch) tracker.calculateVelocity() else Velocity.Zero
            rt.camera.release(flick.x * radiansPerPx, flick.y * radiansPerPx)
        }
        rt.wake()
    }
}
