package app.hop.core.protocol

import app.hop.core.model.NodeId
import app.hop.core.model.PacketScope

/**
 * Stateless validation of a packet. Everything here is pure and deterministic.
 */
object PacketValidator {

    /**
     * Returns the first [ProtocolError] for [packet], or null when it is acceptable.
     *
     * @param nowMillis current time — for expiry and the future-timestamp guard.
     * @param localNode when known, receiving a LINK_LOCAL packet addressed to a
     *   *different* node is an error.
     */
    fun check(packet: Packet, nowMillis: Long, localNode: NodeId? = null): ProtocolError? {
        val policy = Protocol.policy(packet.type)

        // The id must be a UUIDv7 whose embedded timestamp equals createdAt, so createdAt cannot
        // differ from the time carried in the id.
        if (!packet.packetId.isUuidV7 ||
            packet.packetId.timestampMillis != packet.createdAt
        ) return ProtocolError.BAD_PACKET_ID

        if (packet.payloadSize > policy.maxPayload) return ProtocolError.OVERSIZED

        if (packet.hopLimit !in 1..Protocol.MAX_HOP_LIMIT) return ProtocolError.BAD_HOPS
        // This relies on hopLimit already being in 1..16. The hop count starts at 1, so a fresh
        // packet has hopCount 1.
        if (packet.hopCount !in 1..packet.hopLimit) return ProtocolError.BAD_HOPS
        if (packet.lifetimeSec > policy.maxLifetimeSec) return ProtocolError.LIFETIME_TOO_LONG

        when (packet.type.scope) {
            PacketScope.LINK_LOCAL -> {
                // LINK_LOCAL packets must have hopLimit exactly 1. Combined with the check above,
                // hopCount is then also 1.
                if (packet.hopLimit != 1) return ProtocolError.BAD_HOPS
                // When localNode is null, a non-broadcast destination is accepted unchecked.
                if (!packet.destination.isBroadcast && localNode != null &&
                    packet.destination != localNode
                ) return ProtocolError.BAD_DESTINATION
            }
            PacketScope.ROUTED -> {
                if (packet.destination.isBroadcast) return ProtocolError.BAD_DESTINATION
                // A routed packet may not be addressed to its own sender.
                if (packet.destination == packet.senderId)
                    return ProtocolError.BAD_DESTINATION
            }
            PacketScope.FLOOD -> {
                if (!packet.destination.isBroadcast) return ProtocolError.BAD_DESTINATION
            }
        }

        // Allow up to 15 minutes of clock skew into the future.
        if (packet.createdAt > nowMillis + Protocol.MAX_FUTURE_SKEW_MS)
            return ProtocolError.FROM_FUTURE

        // LINK_LOCAL packets get a ten-minute grace past their lifetime.
        val graceMs = if (packet.type.scope == PacketScope.LINK_LOCAL) Protocol.LINK_LOCAL_PAST_SKEW_MS else 0L
        // Expiry is evaluated at a time ten minutes earlier, so a LINK_LOCAL packet stays accepted
        // until ten minutes past its lifetime.
        if (packet.isExpired(nowMillis - graceMs)) return ProtocolError.EXPIRED

        return null
    }

    /** Decodes [bytes], runs [check], and returns the packet or throws [ProtocolException]. */
    fun decodeAndCheck(bytes: ByteArray, nowMillis: Long, localNode: NodeId? = null): Packet {
        val packet = Packet.decode(bytes)
        // The packet's text form is passed to fail as the error detail.
        check(packet, nowMillis, localNode)?.let { fail(it, packet.toString()) }
        return packet
    }
}
