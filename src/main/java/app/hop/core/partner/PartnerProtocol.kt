package app.hop.core.partner

/** Numeric constants of the partner layer. */
object PartnerProtocol {

    const val VERSION = 1

    /** Domain-separation contexts of the signed objects. */
    val ISSUER_CONTEXT = "HOP-PARTNER-ISSUER-v1".encodeToByteArray()
    /**
     * Each signed object has its own context, so a signature made over one kind cannot verify as
     * another kind.
     */
    val CERT_CONTEXT = "HOP-PARTNER-CERT-v1".encodeToByteArray()
    val FEED_CONTEXT = "HOP-PARTNER-FEED-v1".encodeToByteArray()
    val DEVICE_CONTEXT = "HOP-PARTNER-DEVICE-v1".encodeToByteArray()

    const val ID_SIZE = 16
    /**
     * Root pins are SHA-256 cut to its first 8 bytes.
     */
    const val ROOT_KEY_ID_SIZE = 8

    // — Text limits —
    const val MAX_DISPLAY_NAME = 40
    const val MAX_LEGAL_NAME = 100
    const val MAX_TAX_ID = 20
    const val MAX_CITY = 40
    const val MAX_WEBSITE = 80
    const val MAX_PHONE = 20
    const val MAX_PROFILE_DESCRIPTION = 300
    const val MAX_CERT_DESCRIPTION = 160

    /** Declared before their uses. */
    private const val MINUTE = 60_000L
    private const val HOUR = 60 * MINUTE
    /**
     * MINUTE is Long, so products stay Long. For example, 400 * DAY = 34,560,000,000 ms, which
     * would overflow an Int.
     */
    const val DAY = 24 * HOUR

    // — Lifetimes —
    const val ISSUED_CERT_VALIDITY_MS = 14 * DAY                 // how long device certs last
    const val MAX_ISSUER_VALIDITY_MS = 400 * DAY                 // which end dates are accepted
    const val MAX_CERT_VALIDITY_MS = 30 * DAY
    const val RENEW_BEFORE_MS = 7 * DAY
    const val MAX_POST_DURATION_MS = 31 * DAY                    // per-post timebomb bound
    const val FEED_VALIDITY_MS = 6 * HOUR
    const val CLOCK_SKEW_MS = 15 * MINUTE
    const val NONCE_MEMORY_MS = 15 * MINUTE

    // — Size caps (bytes) —
    const val MAX_CERT_BYTES = 1024
    const val MAX_FEED_BYTES = 256 * 1024

    // — Request timebox —
    const val DEVICE_REQUEST_WINDOW_MS = 5 * MINUTE

}
