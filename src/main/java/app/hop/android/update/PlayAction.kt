package app.hop.android.update

/** What the host should do for the current Play update info (see [PlayPolicy]). */
enum class PlayAction {
    /**
     * Returned when no update is available, or when it is available but no flow is permitted.
     */
    NONE,
    /** Offer a flexible update. */
    OFFER_FLEXIBLE,
    /** Offer an immediate update. */
    OFFER_IMMEDIATE,
    /** Start the full-screen immediate flow right away. */
    START_IMMEDIATE,
    /** Re-attach to an immediate flow that was already started. */
    RESUME_IMMEDIATE,
    /** An update is being downloaded or installed. */
    SHOW_DOWNLOADING,
    /** A flexible download has completed and is ready to install. */
    SHOW_READY,
}
