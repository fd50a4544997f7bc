package app.hop.android.ui.orbit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.channels.Channel

/**
 * Mutable runtime state shared by the draw loop and the gesture handler.
 *
 * These are plain fields rather than Compose state, so mutating them does not recompose.
 */
internal class OrbitRuntime {
    /**
     * Only the most recent wake is kept, so wakes sent before the loop reads collapse into one.
     */
    val camera = OrbitCamera()
    val animator = OrbitAnimator()
    val hits = HitCache(184)

    /** Conflated wake-up signal, sent by [wake]. */
    val wake = Channel<Unit>(Channel.CONFLATED)

    var lastFrame: Long = 0L

    /** Fraction of the width where the centre of the disc sits. */
    var centerFrac: Float = 0.45f

    var fit: Float = Float.NaN
    var fitTarget: Float = 1f
    var pulseStart: Long = 0L

    /** Time and position of the last single tap, for double-tap detection. */
    var lastTapAt: Long = 0L
    /**
     * Set to the down position of every tap, including the second tap of a double tap.
     */
    var lastTapPos: Offset = Offset.Zero

    /** Laid-out label texts, keyed by label, for the language in [labelsLang]. */
    val labels = HashMap<String, TextLayoutResult>()
    var labelsLang: String = ""

    val path = Path()
    val glowPath = Path()

    fun wake() {
        // Never suspends: with a conflated channel a pending signal is just replaced.
        wake.trySend(Unit)
    }
}
