/*
 * Turns a press-and-hold into a send action. While the pointer stays down, progress animates
 * linearly to 1 over HOLD_MS with haptic ticks, and on completion the current note, or null when
 * blank, goes to the current send callback. Releasing early cancels the hold and rewinds progress.
 * It flags cancellation only when the pointer was actually lifted.
 */
package app.hop.android.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class HoldPressHandler(
    private val touchExploration: Boolean,
    private val coroutineScope: CoroutineScope,
    private val cancelledState: MutableState<Boolean>,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val haptic: HapticFeedback,
    private val currentOnSendState: State<(String?) -> Unit>,
    private val noteState: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                if (touchExploration) return@detectTapGestures
                cancelledState.value = false
                val job = coroutineScope.launch {
                    // Child of the hold job, so cancelling the job also stops the ticks; they fire
                    // at 500, 1000 and 1500 ms.
                    val tick = launch {
                        for (k in 1..3) {
                            delay(500L)
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                    progress.animateTo(
                        1f,
                        tween(durationMillis = HOLD_MS, easing = LinearEasing),
                    )
                    // Ticks stop once the animation finishes, even if fewer than three have fired.
                    tick.cancel()
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Both states are read at completion, so the latest callback and note text are
                    // used.
                    val send = currentOnSendState.value
                    val note = noteState.value
                    send(note.ifBlank { null })
                    progress.snapTo(0f)
                }
                val released = tryAwaitRelease()
                // Released before the hold completed: abort and rewind the progress.
                if (job.isActive) {
                    job.cancel()
                    // tryAwaitRelease returns false when the gesture is cancelled rather than
                    // lifted; only a real lift marks the hold as cancelled.
                    if (released) {
                        cancelledState.value = true
                    }
                    coroutineScope.launch {
                        progress.animateTo(0f, tween(durationMillis = 200))
                    }
                }
            },
        )
    }
}
