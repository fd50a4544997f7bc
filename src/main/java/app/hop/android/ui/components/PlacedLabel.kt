package app.hop.android.ui.components

import androidx.compose.ui.geometry.Rect

/** Where a label's halo text was placed. */
data class PlacedLabel(
    val key: String,
    val rect: Rect,
    val text: HaloText,
    val ring0: Boolean = false,
)
