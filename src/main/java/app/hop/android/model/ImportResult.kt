package app.hop.android.model

/** Result of [HopController.importCode]; errors come as [Problem] values instead of exceptions. */
sealed interface ImportResult {
    /**
     * Success case. verified and verifySent are independent flags, so a contact can be added
     * without being verified.
     */
    data class Added(
        val key: String,
        val name: String,
        /** The contact is verified. */
        val verified: Boolean,
        /** A verification was sent to the contact. */
        val verifySent: Boolean,
    ) : ImportResult
    /** message - ready text, we only show it. */
    data class Problem(val message: String) : ImportResult
}
