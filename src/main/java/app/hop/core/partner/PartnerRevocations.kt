package app.hop.core.partner

/**
 * Revocation lookups of the partner layer.
 */
interface PartnerRevocations {

    /** Whether the issuer with this serial is revoked. */
    fun issuerRevoked(serial: Long): Boolean

    /** Eviction time (ms) of a partner entry, or null. */
    fun partnerRevokedAt(id: PartnerId): Long?

    fun serialRevoked(serial: Long): Boolean

    companion object {
        /** Revokes nothing. */
        val NONE: PartnerRevocations = object : PartnerRevocations {
            // Every check answers "not revoked", and partnerRevokedAt always returns null.
            override fun issuerRevoked(serial: Long) = false
            override fun partnerRevokedAt(id: PartnerId): Long? = null
            override fun serialRevoked(serial: Long) = false
        }
    }
}
