package app.hop.android.partner

/**
 * The steps of the pairing flow.
 */
enum class PairStep {
    /**
     * Reordering entries changes their ordinals and compareTo results.
     */
    INTRO,

    CODE,

    SCAN,

    CONNECTING,

    SUCCESS,
}
