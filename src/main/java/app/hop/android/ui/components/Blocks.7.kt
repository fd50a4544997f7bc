package app.hop.android.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import app.hop.android.ui.theme.Hop
import kotlinx.coroutines.delay

// The modifier that fades its content in, holds it for a while, then fades it
// out again.
@Composable
fun Modifier.restAfter(holdMs: Long = 4000L): Modifier {
    val reduced = Hop.motion.reduced
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, the sequence runs once; later changes to holdMs or reduced don't restart it.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, if (reduced) snap() else tween(320))
        delay(holdMs)
        progress.animateTo(0f, if (reduced) snap() else tween(600))
    }
    // Reading progress inside the layer block updates alpha without recomposing.
    return this.graphicsLayer { alpha = progress.value }
}
