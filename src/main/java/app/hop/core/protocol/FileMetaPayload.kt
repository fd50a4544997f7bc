package app.hop.core.protocol

import app.hop.core.model.PacketType

/**
 * `FILE_META` — an offer to send a file.
 *
 * The descriptor travels sealed inside an [EncryptedEnvelope]; the payload's map is the
 * envelope's own.
 */
data class FileMetaPayload(
    val envelope: EncryptedEnvelope,
) : Payload {

    override val type: PacketType get() = PacketType.FILE_META

    /**
     * The payload adds no keys of its own; the wire map is exactly the envelope's.
     */
    override fun toCbor(): Cbor.Map = envelope.toCbor()

    companion object {
        fun fromCbor(m: Cbor.Map): FileMetaPayload = FileMetaPayload(EncryptedEnvelope.fromCbor(m))
    }
}
