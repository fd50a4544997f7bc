package app.hop.android.share

/** The screens of the share flow. */
sealed interface ShareView {
    /**
     * As data objects, these get value equality and a readable toString.
     */
    data object Choose : ShareView
    data object Starting : ShareView
    data class Serving(val step: WifiStep, val steps: Int) : ShareView
}
