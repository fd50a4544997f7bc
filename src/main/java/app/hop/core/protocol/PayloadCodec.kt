/*
 * Turns the raw bytes carried in a packet into a typed Payload. The bytes are CBOR-decoded into a
 * map, and the packet type alone picks which payload class's fromCbor reads that map. The Packet
 * overload just forwards the packet's type and payload bytes.
 */
package app.hop.core.protocol

import app.hop.core.model.PacketType

/** Decodes [Payload] bytes for a given [Packet.type]. */
object PayloadCodec {

    fun decode(packet: Packet): Payload = decode(packet.type, packet.payload)

    fun decode(type: PacketType, bytes: ByteArray): Payload {
        val m = Cbor.decode(bytes).asMap("payload")
        // The when has no else branch, so adding a PacketType value stops compilation until a
        // decoder is mapped here.
        return when (type) {
            PacketType.HELLO -> HelloPayload.fromCbor(m)
            PacketType.PEER_INFO -> PeerInfoPayload.fromCbor(m)
            PacketType.ROUTE_INFO -> RouteInfoPayload.fromCbor(m)
            PacketType.INVENTORY -> InventoryPayload.fromCbor(m)
            PacketType.REQUEST -> RequestPayload.fromCbor(m)
            PacketType.PING -> PingPayload.fromCbor(m)
            PacketType.PONG -> PongPayload.fromCbor(m)
            PacketType.PUSH_REGISTER -> PushRegisterPayload.fromCbor(m)
            PacketType.MESSAGE -> MessagePayload.fromCbor(m)
            // ACK and READ_ACK share one payload class, so the type is passed on to keep which of
            // the two arrived.
            PacketType.ACK, PacketType.READ_ACK -> AckPayload.fromCbor(type, m)
            PacketType.BROADCAST -> BroadcastPayload.fromCbor(m)
            PacketType.SOS -> SosPayload.fromCbor(m)
            PacketType.VOICE_ROOM -> VoiceRoomPayload.fromCbor(m)
            PacketType.FILE_META -> FileMetaPayload.fromCbor(m)
            PacketType.FILE_CHUNK -> FileChunkPayload.fromCbor(m)
        }
    }
}
