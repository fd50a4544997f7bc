package app.hop.core.partner

/** Why a partner artifact was rejected. */
enum class PartnerProblem {
    MALFORMED,
    TOO_LARGE,
    UNSUPPORTED_VERSION,

    // issuer key
    UNKNOWN_ROOT,
    BAD_ISSUER_SIGNATURE,
    /**
     * This matches the 400-day cap that signIssuer enforces on issuer certificates.
     */
    ISSUER_VALIDITY_TOO_LONG,
    ISSUED_OUTSIDE_ISSUER_VALIDITY,
    ISSUER_EXPIRED,

    // partner and feed
    BAD_SIGNATURE,
    NOT_YET_VALID,
    EXPIRED,
    VALIDITY_TOO_LONG,
    WRONG_SUBJECT,
    REVOKED_SERIAL,
    REVOKED_PARTNER,
    REVOKED_ISSUER,
    STALE_SEQUENCE,
    STALE_REQUEST,
}
