package app.hop.core.partner

/**
 * REVOKED is kept apart from INVALID: one means a revocation hit, the other a failed check.
 */
enum class PartnerStatus {
    /** No partner authorization. */
    NONE,

    /** Valid partner authorization. */
    VALID,

    /** Authorization expired. */
    EXPIRED,

    /** Issuer or partner revoked. */
    REVOKED,

    /** Failed verification. */
    INVALID,
}
