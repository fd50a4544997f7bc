package app.hop.core.protocol

import app.hop.core.model.PacketType

/** A payload is itself CBOR-encoded and carried in [Packet.payload]. */
interface Payload {
    val type: PacketType
    fun toCbor(): Cbor.Map
    /**
     * encode always goes through toCbor, so implementers supply only toCbor.
     */
    fun encode(): ByteArray = toCbor().encode()
}
