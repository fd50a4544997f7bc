/*
 * Holds the body of an ACK or READ_ACK packet, the acknowledged packet id and a timestamp, encoded
 * as CBOR map keys 1 and 2 and rebuilt by fromCbor.
 */
package app.hop.core.protocol

import app.hop.core.model.PacketId
import app.hop.core.model.PacketType

/** ACK / READ_ACK body. */
data class AckPayload(
    override val type: PacketType,
    val ackedPacketId: PacketId,
    val at: Long
) : Payload {

    init {
        // Any other type, including one passed through fromCbor, throws IllegalArgumentException.
        require(type == PacketType.ACK || type == PacketType.READ_ACK) { "not an ack type" }
    }

    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Bytes(ackedPacketId.toByteArray()),
        2 to Cbor.Int(at)
    )

    companion object {
        fun fromCbor(type: PacketType, m: Cbor.Map): AckPayload = AckPayload(
            type,
            PacketId(m.bytes(1, "ackedId", ID)),
            m.long(2, "at")
        )
    }
}
