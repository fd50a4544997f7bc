package app.hop.android.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Corner radii. If a corner is visible, it comes from a constant here
 * (or [pill] below).
 */
object Radius {
    val xs = 8.dp

    val s = 14.dp

    val m = 24.dp

    /**
     * Chat bubble corners: `bubble` on the three large corners, `tail` on
     * the small one.
     */
    val bubble = 20.dp
    val tail = 6.dp

    /**
     * Holds the same 14 dp as s, but editing one leaves the other unchanged.
     */
    val plate = 14.dp

    /** Fully-rounded corners, as a percentage. */
    val pill = 50 // % → stadium
}
