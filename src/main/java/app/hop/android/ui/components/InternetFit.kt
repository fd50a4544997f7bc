package app.hop.android.ui.components

import androidx.compose.ui.geometry.Offset

/** How the internet row fits: the packed slots, how many people are shown, how many overflow,
 *  and the relay position. */
data class InternetFit(
    val scale: Float, val shown: Int, val overflow: Int, val relay: Offset, val slots: List<Offset>,
) {
    /** The "+N" overflow chip's slot — the last packed slot, when the row overflows. */
    val chip: Offset? get() = if (overflow > 0) slots.lastOrNull() else null

    /** The person slots, in render order — the first [shown] slots. */
    val people: List<Offset> get() = slots.take(shown)
}
