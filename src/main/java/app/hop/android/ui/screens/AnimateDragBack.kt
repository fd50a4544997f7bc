package app.hop.android.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Cofnięcie przeciągnięcia do zera z domyślną animacją. */
internal suspend fun animateDragBack(drag: Animatable<Float, AnimationVector1D>) {
    // Without an animation spec, Animatable uses its default spring.
    drag.animateTo(0f)
}
