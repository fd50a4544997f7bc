/*
 * Springs a drag offset back to zero with damping ratio 0.8, so it settles with a slight overshoot
 * instead of the default curve.
 */
package app.hop.android.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Sprężyste cofnięcie przeciągnięcia do zera. */
internal suspend fun animateDragBackSpring(drag: Animatable<Float, AnimationVector1D>) {
    drag.animateTo(0f, spring(dampingRatio = 0.8f))
}
