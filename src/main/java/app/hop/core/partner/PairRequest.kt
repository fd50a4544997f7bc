/*
 * Builds and parses a device's self-signed pairing request. `build` puts fields 1–6 together from
 * the identity's key bundle and the given values, signs them, and adds the signature as field 7.
 * It then encodes and re-parses the result, so a built request passes the same checks as received
 * bytes. For a parsed request, `signingInput` rebuilds the signed bytes from the map without field
 * 7. The signature can then be checked against `subjectKey`.
 */
package app.hop.core.partner

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.KeyBundle
import app.hop.core.model.NodeId
import app.hop.core.protocol.Cbor

/**
 * `pair` — the device's self-signed pairing request. The signature is made
 * with the device identity whose signing key is field 2, over
 * `PartnerProtocol.DEVICE_CONTEXT || "pair" || CBOR(all fields except 7)`.
 */
class PairRequest private constructor(private val map: Cbor.Map) {

    private val fields = Fields(map, "pair")

    val pairCode: String = fields.text(1, 64)
    private val subject: ByteArray = fields.bytes(2, KEY)
    private val agreement: ByteArray = fields.bytes(3, KEY)
    val deviceName: String = fields.text(4, 40)
    val at: Long = fields.uint(5)
    val nonce: ByteArray = fields.bytes(6, NONCE)
        get() = field.copyOf()
    val signature: ByteArray = fields.bytes(7, SIG)
        get() = field.copyOf()

    val subjectKey: ByteArray
        get() = subject.copyOf()

    val agreementKey: ByteArray
        get() = agreement.copyOf()

    val keys: KeyBundle
        get() = KeyBundle(subject, agreement)

    /**
     * The node id is computed again from the subject signing key on each access.
     */
    val nodeId: NodeId
        get() = NodeId.fromSigningKey(subject)

    fun signingInput(): ByteArray = PartnerProtocol.DEVICE_CONTEXT + PAIR + map.without(7).encode()

    fun encode(): ByteArray = map.encode()

    override fun toString(): String = "PairRequest(${nodeId.short()}, '$deviceName', at=$at)"

    companion object {
        /**
         * This tag comes after DEVICE_CONTEXT, so pairing input differs from any input that uses
         * the same context with another tag.
         */
        private val PAIR = "pair".encodeToByteArray()

        /**
         * Field-check failures come out as IllegalArgumentException and are turned into malformed
         * errors.
         */
        internal fun parse(bytes: ByteArray): PairRequest = try {
            PairRequest(decodeMap(bytes, "pair"))
        } catch (e: IllegalArgumentException) {
            malformed(e.message ?: "invalid field")
        }

        internal fun build(
            crypto: CryptoProvider,
            identity: IdentityKeys,
            pairCode: String,
            deviceName: String,
            at: Long,
            nonce: ByteArray,
        ): PairRequest {
            val keyBundle = identity.keyBundle
            val signed = Cbor.map(
                1 to pairCode.cbor(),
                2 to keyBundle.signingKey.cbor(),
                3 to keyBundle.agreementKey.cbor(),
                4 to deviceName.cbor(),
                5 to at.cbor(),
                6 to nonce.cbor(),
            )
            // This must match what `signingInput` produces, which is context, then tag, then the
            // fields without 7.
            val input = PartnerProtocol.DEVICE_CONTEXT + PAIR + signed.encode()
            // The round trip validates the built request. A bad pair code, device name or nonce
            // fails here as a malformed error, not when the request is used later.
            return parse(
                Cbor.Map(signed.entries + (7L to Cbor.Bytes(crypto.sign(identity, input)))).encode(),
            )
        }
    }
}
