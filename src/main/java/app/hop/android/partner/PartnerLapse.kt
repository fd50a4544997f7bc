package app.hop.android.partner

/**
 * A lapse of a partner that the UI must show.
 */
sealed interface PartnerLapse {
    /** The partner revoked the pairing. */
    data object Revoked : PartnerLapse

    /**
     * The partner's record expired; [atMs] is when that happened, for the line
     * the UI shows.
     */
    data class Expired(val atMs: Long) : PartnerLapse
}
