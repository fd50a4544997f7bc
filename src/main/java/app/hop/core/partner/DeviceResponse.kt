package app.hop.core.partner

import app.hop.core.protocol.Cbor

/**
 * CBOR `DeviceResponse`: the answer to a [PairRequest] or a
 * [RenewRequest].
 *
 * An immutable value: the constructor copies [partnerCert].
 *
 * @property partnerCert the certificate, 1..1024 bytes. Opaque here and
 *   kept as bytes.
 * @property renewAfter when the device should ask again; never negative.
 */
class DeviceResponse(
    partnerCert: ByteArray,
    val renewAfter: Long,
) {
    /**
     * Copied on the way in and on every read, so no caller can change the certificate afterwards.
     */
    private val cert: ByteArray = partnerCert.copyOf()
    val partnerCert: ByteArray
        get() = cert.copyOf()

    init {
        // decode already checks this range. This repeats it for values built directly.
        require(cert.size in 1..1024) {
            "certificate must be 1..1024 bytes"
        }
        require(renewAfter >= 0) { "renewAfter must be ≥ 0" }
    }

    /**
     * The CBOR map `{1: cert, 2: renewAfter}`.
     */
    fun encode(): ByteArray =
        Cbor.map(1 to cert.cbor(), 2 to renewAfter.cbor()).encode()

    companion object {
        /**
         * @throws PartnerFormatException if [bytes] is oversized, not a
         *   CBOR map, or missing a field of the right shape.
         */
        @Throws(PartnerFormatException::class)
        fun decode(bytes: ByteArray): DeviceResponse {
            // Checked before decoding, so oversized input is never parsed.
            if (bytes.size > DeviceRequests.MAX_BODY) {
                throw PartnerFormatException(PartnerProblem.TOO_LARGE, "response of ${bytes.size} bytes")
            }
            val f = Fields(decodeMap(bytes, "response"), "response")
            return try {
                DeviceResponse(
                    partnerCert = f.bytes(1, 1..1024),
                    renewAfter = f.uint(2),
                )
            } catch (e: IllegalArgumentException) {
                // A value the constructor rejects is reported as a format error.
                malformed(e.message ?: "invalid field")
            }
        }
    }
}
