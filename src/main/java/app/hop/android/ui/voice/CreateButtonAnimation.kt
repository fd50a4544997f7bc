package app.hop.android.ui.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the Create button animation: the tint fades in on its own coroutine while the width
 * springs to its target. Returns once the width spring has settled.
 */
suspend fun CoroutineScope.animateCreateButton(
	width: Animatable<Float, AnimationVector1D>,
	tint: Animatable<Float, AnimationVector1D>
) {
	// Launched separately so the 220 ms tint fade runs alongside the width spring instead of
	// before it.
	launch {
		tint.animateTo(
			targetValue = 1f,
			animationSpec = tween(durationMillis = 220)
		)
	}
	// Suspends until the spring settles; the tint coroutine is not awaited here.
	width.animateTo(
		targetValue = 52f,
		animationSpec = spring(dampingRatio = 0.72f, stiffness = 380f)
	)
}
