package app.hop.android.ui.voice

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Counts [lockLeft] (milliseconds) down to zero while it remains positive, one tick per second.
 */
suspend fun countDownLock(lockLeft: MutableState<Long>) {
	while (lockLeft.value > 0L) {
		delay(1000)
		// Clamped so a remainder ends at zero, e.g. 2500 → 1500 → 500 → 0.
		lockLeft.value = (lockLeft.value - 1000).coerceAtLeast(0L)
	}
}
