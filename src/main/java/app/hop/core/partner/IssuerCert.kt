/*
 * Holds an issuer certificate as a decoded CBOR map and reads and checks every field from that map
 * while the object is built, so an instance exists only if each field passes its check. `unsigned`
 * builds the map with a 64-byte placeholder in field 7. `signingInput` yields the context bytes
 * plus the encoding of the map without field 7, for the root to sign. `withSignature` then builds
 * a new certificate with that signature. Equality and hash go by the whole map, signature
 * included.
 */
package app.hop.core.partner

import app.hop.core.model.toHex
import app.hop.core.protocol.Cbor

/**
 * `issuer` — the root's signature over the keydata issuance key.
 *
 * Signing string: `PartnerProtocol.ISSUER_CONTEXT + CBOR(all fields except 7)`.
 */
class IssuerCert private constructor(private val map: Cbor.Map) {

    private val fields = Fields(map, "issuer")

    /**
     * Any non-negative version is read, but only 1 is accepted. Other values raise
     * UNSUPPORTED_VERSION rather than a malformed error, so callers can tell the two cases apart.
     */
    val version: Int = fields.int(1, 0..Int.MAX_VALUE).also {
        if (it != 1) {
            throw PartnerFormatException(PartnerProblem.UNSUPPORTED_VERSION, "issuer version $it")
        }
    }
    private val key: ByteArray = fields.bytes(2, KEY)
    val serial: Long = fields.uint(3).also { if (it < 1) malformed("issuer.serial < 1") }
    val notBefore: Long = fields.uint(4)
    val notAfter: Long = fields.uint(5)
    private val rootId: ByteArray = fields.bytes(6, ROOT_ID)
    /**
     * Each getter returns a copy, so callers cannot change the bytes that `encode` and
     * `signingInput` depend on.
     */
    val signature: ByteArray = fields.bytes(7, SIG)
        get() = field.copyOf()

    val issuerKey: ByteArray
        get() = key.copyOf()

    val rootKeyId: ByteArray
        get() = rootId.copyOf()

    /**
     * Field 7 is left out so the signature never covers itself. The placeholder in `unsigned` and
     * the final signature give the same input.
     */
    fun signingInput(): ByteArray = PartnerProtocol.ISSUER_CONTEXT + map.without(7).encode()

    /**
     * The new map goes back through the constructor, so a signature whose length fails the SIG
     * check is rejected here.
     */
    fun withSignature(signature: ByteArray): IssuerCert = IssuerCert(Cbor.Map(map.entries + (7L to Cbor.Bytes(signature))))

    fun toCbor(): Cbor.Map = map

    fun encode(): ByteArray = map.encode()

    override fun equals(other: Any?): Boolean = other is IssuerCert && other.map == map

    override fun hashCode(): Int = map.hashCode()

    override fun toString(): String = "IssuerCert(serial=$serial, root=${rootId.toHex()})"

    companion object {
        /**
         * Ranges with equal ends demand an exact length. `unsigned` uses `.last` as that length.
         */
        private val KEY = 32..32
        private val ROOT_ID = 8..8
        private val SIG = 64..64

        /**
         * Input that is not a map, and any IllegalArgumentException from the field checks, both
         * end in `malformed`.
         */
        fun fromCbor(c: Cbor): IssuerCert = try {
            IssuerCert(c as? Cbor.Map ?: malformed("issuer must be a map"))
        } catch (e: IllegalArgumentException) {
            malformed(e.message ?: "invalid field")
        }

        fun decode(bytes: ByteArray): IssuerCert = fromCbor(decodeMap(bytes, "issuer"))

        /** Certificate lacking the signature — input for the root signature. */
        fun unsigned(issuerKey: ByteArray, serial: Long, notBefore: Long, notAfter: Long, rootKeyId: ByteArray): IssuerCert {
            // These checks mirror the field rules, so the constructor below accepts the map.
            require(issuerKey.size == KEY.last) { "issuer key must be ${KEY.last} bytes" }
            require(serial >= 1 && notBefore >= 0 && notAfter >= 0) { "serial ≥ 1, times ≥ 0" }
            require(rootKeyId.size == ROOT_ID.last) { "rootKeyId must be ${ROOT_ID.last} bytes" }
            return IssuerCert(
                Cbor.map(
                    1 to 1.cbor(),
                    2 to issuerKey.cbor(), 3 to serial.cbor(),
                    4 to notBefore.cbor(), 5 to notAfter.cbor(),
                    6 to rootKeyId.cbor(), 7 to ByteArray(64).cbor(),
                ),
            )
        }
    }
}
