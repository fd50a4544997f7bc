package app.hop.android.update

/** Whether an update check runs, or why it is skipped. */
sealed interface CheckDecision {
    data object Check : CheckDecision

    /**
     * Records which SkipReason stopped the check from running.
     */
    data class Skip(
        val reason: SkipReason,
    ) : CheckDecision
}
