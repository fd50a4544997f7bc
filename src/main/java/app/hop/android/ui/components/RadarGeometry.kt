package app.hop.android.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * The fixed radar geometry: the plate size, the ring radii, node and spacing sizes, and the relay
 * node's rest position. The live relay-node and internet-cluster placement is derived from it by
 * [fitInternet].
 */
data class RadarGeometry(
    /** Full plate size; the center is its midpoint. */
    val size: Size,
    /** Rendered plate diameter. */
    val plate: Float,
    /** The innermost ring radius. */
    val r1: Float,
    /** The outer ring radius at full headroom scale. */
    val r3Full: Float,
    /** Node radius. */
    val nodeR: Float,
    /** Spacing unit between elements. */
    val gap: Float,
    /** Relay node (square) half-size. */
    val relayHalf: Float,
    /** Canvas margin around the plate (nodes and labels stay inside it). */
    val margin: Float,
    /** A representative relay-label size. */
    val label: Size,
    /** The relay-node position used when no fitted position is available. */
    val corner: Offset
) {
    /**
     * Derived from `size` on each read, independent of `plate`.
     */
    val center: Offset get() = Offset(size.width / 2f, size.height / 2f)
}
