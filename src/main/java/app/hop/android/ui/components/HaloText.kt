package app.hop.android.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult

/** Laid-out text together with the colour and width in pixels of the halo
 *  drawn around it. */
class HaloText private constructor(
    val fill: TextLayoutResult,
    val halo: Color,
    val haloPx: Float
) {
    /**
     * Size of the laid-out text only; the haloPx halo is not included.
     */
    val width get() = fill.size.width
    val height get() = fill.size.height
}
