package app.hop.android.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the drag offset to [v] immediately, without animating.
internal suspend fun dragSnap(drag: Animatable<Float, AnimationVector1D>, v: Float) = drag.snapTo(v)
