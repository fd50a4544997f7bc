package app.hop.android.ui.screens

/**
 * The steps of the pairing flow.
 */
private enum class PairStep {
    /**
     * Reordering entries changes their ordinals and compareTo results.
     */
    INTRO,

    CODE,

    SCAN,

    CONNECTING,

    SUCCESS,
}
