/*
 * Records when one partner was revoked and round-trips it through a CBOR map, with the 16-byte id
 * at key 1 and the time at key 2.
 */
package app.hop.core.partner

import app.hop.core.protocol.Cbor

/** Eviction of one partner at a given time. */
data class PartnerRevocation(
    val partnerId: PartnerId,
    val at: Long,
) {
    fun toCbor(): Cbor.Map = Cbor.map(
        1 to partnerId.toByteArray().cbor(),
        2 to at.cbor(),
    )

    companion object {
        fun fromCbor(c: Cbor): PartnerRevocation {
            // Input that is not a map is reported as malformed before any field is read.
            val f = Fields(c as? Cbor.Map ?: malformed("revocation must be a map"), "revokedPartner")
            return PartnerRevocation(
                partnerId = PartnerId(f.bytes(1, 16..16)),
                at = f.uint(2),
            )
        }
    }
}
