package app.hop.android.partner

/**
 * Everything the account screen shows about the partner subscription.
 *
 * `paired` means only that this device holds a record. Whether that record
 * is still valid is a separate question, answered by [valid].
 */
data class PartnerAccountUi(
    val state: State = State.UNPAIRED,
    val displayName: String? = null,
    val legalName: String? = null,
    val partnerId: String? = null,
    val expiresAtMs: Long? = null,
    val lastRenewalMs: Long? = null,
    val deviceName: String? = null,
    /** Fingerprint of the key this device renews with. */
    val keyFingerprint: String? = null,
    val renewing: Boolean = false,
    /** The last renewal's problem to tell the user about, or null when
     *  there is none. */
    val renewProblem: String? = null,
    /** The user chose to pair later. */
    val pairLater: Boolean = false,
    /** Sponsored posts to show. */
    val posts: List<SponsoredPostUi> = emptyList(),
    /** Whether the engine verified this device's record. Defaults false. */
    val engineValid: Boolean = false,
) {
    /**
     * valid() accepts only PAIRED, so every other state reads as not valid whatever engineValid or
     * expiresAtMs hold. The expiry check is inclusive: when nowMs equals expiresAtMs the record
     * still counts as valid.
     */
    enum class State { UNPAIRED, PAIRED, REMOVED, SUSPENDED, REVOKED }

    /** Paired as far as this device can tell. Not the same as valid. */
    val paired: Boolean get() = state == State.PAIRED || state == State.REVOKED

    /** Valid as far as this device can tell from its own record: paired,
     *  the engine verified the record, and it has not run out on this
     *  device's own clock. Local time only, so a wrong clock turns this
     *  wrong. */
    fun valid(nowMs: Long): Boolean = state == State.PAIRED &&
        engineValid &&
        expiresAtMs != null && nowMs <= expiresAtMs
}
