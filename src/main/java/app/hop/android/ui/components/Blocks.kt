package app.hop.android.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.hop.android.ui.theme.Hop
import kotlinx.coroutines.delay

/** Scale for a pressed element: 0.97 while pressed, 1 at rest; stays at 1 under reduced motion. */
@Composable
fun rememberPressScale(source: MutableInteractionSource): Float {
    val pressed by source.collectIsPressedAsState()
    val reduced = Hop.motion.reduced
    val scale by
        animateFloatAsState(
            targetValue = if (pressed && !reduced) 0.97f else 1f,
            animationSpec =
                if (reduced) snap() else spring(dampingRatio = 0.6f, stiffness = 600f),
            label = "press",
        )
    return scale
}

/** Size animation spec for expand/collapse; snaps under reduced motion. */
@Composable
fun foldSpring(): FiniteAnimationSpec<IntSize> =
    if (Hop.motion.reduced) snap() else spring(dampingRatio = 0.9f, stiffness = 400f)

/**
 * Staggers a row into view by index — fade plus a 16 dp rise, started 60 ms + 45 ms per index
 * after first composition. Reduce-motion skips the rise and keeps a short fade only.
 */
@Composable
fun Modifier.staggerIn(index: Int, enabled: Boolean): Modifier {
    if (!enabled) return this
    val reduced = Hop.motion.reduced
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, this runs once per entry into composition. Later changes to index or reduced
    // motion do not restart it.
    LaunchedEffect(Unit) {
        // Index 3 starts after 60 + 3 × 45 = 195 ms. Until then the row stays invisible and 16 dp
        // low.
        delay(60L + index * 45L)
        progress.animateTo(
            targetValue = 1f,
            animationSpec =
                if (reduced) tween(durationMillis = 160)
                else spring(dampingRatio = 0.85f, stiffness = 320f),
        )
    }
    val density = LocalDensity.current
    val riseDp = 16.dp
    val riseFullPx = with(density) { riseDp.toPx() }
    // Reading progress inside the layer block updates each frame without recomposing.
    return graphicsLayer {
        // The spring's damping ratio is below 1, so it can overshoot past 1. Alpha is clamped to
        // stay within 0–1, while the rise is left unclamped.
        alpha = progress.value.coerceIn(0f, 1f)
        translationY = if (reduced) 0f else riseFullPx * (1f - progress.value)
    }
}
