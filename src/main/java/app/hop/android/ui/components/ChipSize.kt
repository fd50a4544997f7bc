package app.hop.android.ui.components

/** Chip sizes: small, medium, large. */
enum class ChipSize {
    /**
     * Declared smallest to largest, so ordinal order matches size order.
     */
    S,
    M,
    L,
}
