package app.hop.core.partner

/**
 * The result of checking a [PartnerFeed].
 */
sealed interface FeedCheck {
    /**
     * Derived from problem, so only Valid reports true.
     */
    val valid: Boolean
        get() = problem == null

    val problem: PartnerProblem?

    /** [feed] passed the check. */
    data class Valid(val feed: PartnerFeed) : FeedCheck {
        override val problem: PartnerProblem? get() = null
    }

    /**
     * feed is optional and may be null.
     */
    data class Invalid(
        override val problem: PartnerProblem,
        val feed: PartnerFeed? = null,
    ) : FeedCheck
}
