package app.hop.android.ui.voice

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * The hold-to-talk gesture.
 *
 * On the first press [holding] is set and [down] is called; the gesture then waits until no pointer
 * is pressed. However it ends, normally or by cancellation, [holding] is cleared and [up] is called.
 * [down] and [up] are read from state so the current callbacks are used.
 */
internal suspend fun AwaitPointerEventScope.pttGesture(
    holding: MutableState<Boolean>,
    down: State<() -> Unit>,
    up: State<() -> Unit>,
) {
    // requireUnconsumed = false lets a press that another handler already consumed still start the
    // hold.
    awaitFirstDown(requireUnconsumed = false)
    // This is set before the try block, so if down throws, the finally block still clears it and
    // calls up.
    holding.value = true
    try {
        down.value()
        return drainUntilRelease()
    } finally {
        holding.value = false
        up.value()
    }
}

/** Waits until an event arrives in which no pointer is pressed. */
private suspend fun AwaitPointerEventScope.drainUntilRelease() {
    var event = awaitPointerEvent()
    // The loop ends only when no pointer is pressed, so with several fingers down, lifting one
    // keeps the hold going.
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent()
    }
}
