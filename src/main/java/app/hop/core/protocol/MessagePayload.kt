/*
 * Wraps an EncryptedEnvelope as the MESSAGE payload, with CBOR encoding and decoding left wholly
 * to the envelope.
 */
package app.hop.core.protocol

import app.hop.core.model.PacketType

/** MESSAGE. */
data class MessagePayload(val envelope: EncryptedEnvelope) : Payload {
    override fun encode() = super.encode()

    override val type: PacketType get() = PacketType.MESSAGE
    override fun toCbor() = envelope.toCbor()
    companion object {
        fun fromCbor(m: Cbor.Map) = MessagePayload(EncryptedEnvelope.fromCbor(m))
    }
}
