/*
 * Models a signed renewal request stored as a CBOR map: key 2 holds the subject signing key, 5 the
 * time, 6 the nonce and 7 the signature. build signs the device context, the renew label and the
 * map without key 7, then parses the result. signingInput rebuilds that same message by dropping
 * key 7. Byte arrays are handed out only as copies.
 */
package app.hop.core.partner

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.NodeId
import app.hop.core.protocol.Cbor

class RenewRequest private constructor(private val map: Cbor.Map) {
    private val fields: Fields = Fields(map, "renew")
    private val subject: ByteArray = fields.bytes(2, KEY)
    val at: Long = fields.uint(5)
    private val nonce: ByteArray = fields.bytes(6, NONCE)
    private val signature: ByteArray = fields.bytes(7, SIG)

    /**
     * Returns a copy, so callers cannot change the stored key.
     */
    val subjectKey: ByteArray
        get() = subject.copyOf()

    val nodeId: NodeId
        get() = NodeId.fromSigningKey(subject)

    fun getNonce(): ByteArray = nonce.copyOf()

    fun getSignature(): ByteArray = signature.copyOf()

    fun signingInput(): ByteArray {
        return PartnerProtocol.DEVICE_CONTEXT.plus(RENEW).plus(map.without(7).encode())
    }

    fun encode(): ByteArray {
        return map.encode()
    }

    override fun toString(): String = "RenewRequest(${nodeId.short()}, at=$at)"

    companion object {
        private val RENEW = "renew".encodeToByteArray()

        /**
         * Field errors thrown as IllegalArgumentException go to malformed, with a fallback
         * message.
         */
        internal fun parse(bytes: ByteArray): RenewRequest = try {
            RenewRequest(decodeMap(bytes, "renew"))
        } catch (problem: IllegalArgumentException) {
            malformed(problem.message ?: "invalid field")
        }

        internal fun build(
            crypto: CryptoProvider,
            identity: IdentityKeys,
            at: Long,
            nonce: ByteArray,
        ): RenewRequest {
            val request = Cbor.map(
                2 to identity.keyBundle.signingKey.cbor(),
                5 to at.cbor(),
                6 to nonce.cbor(),
            )
            val signature = crypto.sign(identity, PartnerProtocol.DEVICE_CONTEXT.plus(RENEW).plus(request.encode()))
            // Parsing the signed bytes applies the same field checks as a received request.
            return parse(Cbor.Map(request.entries + (7L to Cbor.Bytes(signature))).encode())
        }
    }
}
