package app.hop.android.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * One ring's lifetime: snap to nothing, expand to the rim, snap away.
 */
private suspend fun animateRing(ring: Animatable<Float, AnimationVector1D>) {
  // Snapping at both ends makes each run start at zero and end invisible.
  ring.snapTo(0f)
  ring.animateTo(1f, tween(durationMillis = 700))
  ring.snapTo(0f)
}
