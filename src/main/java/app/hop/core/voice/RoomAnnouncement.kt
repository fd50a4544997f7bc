/*
 * Wraps a signed VOICE_ROOM packet together with its decoded payload, and offers two ways to get a
 * packet or a wrapper. sign builds a broadcast packet from the host's identity and returns it
 * signed. verify runs a fixed chain of checks on a received packet and returns a RoomCheck,
 * creating the wrapper only when every check passes. Host, host key and room id are read from the
 * packet and payload on each access, so the wrapper keeps no state of its own.
 */
package app.hop.core.voice

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.signPacket
import app.hop.core.crypto.verifyPacket
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.model.RandomSource
import app.hop.core.protocol.Packet
import app.hop.core.protocol.PacketValidator
import app.hop.core.protocol.PayloadCodec
import app.hop.core.protocol.Protocol
import app.hop.core.protocol.ProtocolException
import app.hop.core.protocol.VoiceRoomPayload

/**
 * The signed announcement of a voice room: the `VOICE_ROOM` packet and its decoded payload.
 */
class RoomAnnouncement(
    val packet: Packet,
    val payload: VoiceRoomPayload,
) {
    val host: NodeId get() = packet.senderId
    val hostKey: ByteArray get() = packet.senderKey
    val roomId: ByteArray get() = payload.roomId

    /**
     * verify never checks expiry. Callers such as RoomLink.parse ask this separately and pass it
     * on as the expired flag of Valid.
     */
    fun expired(now: Long): Boolean = packet.isExpired(now)

    companion object {
        /**
         * Создаёт `VOICE_ROOM`-пакет хоста, подписанный личным ключом и адресованный всем
         * ([NodeId.BROADCAST]). Время жизни — от 60 секунд до максимума политики `VOICE_ROOM`.
         */
        fun sign(
            crypto: CryptoProvider,
            identity: IdentityKeys,
            payload: VoiceRoomPayload,
            now: Long,
            random: RandomSource,
            lifetimeSec: Long = Protocol.policy(PacketType.VOICE_ROOM).defaultLifetimeSec,
        ): Packet {
            require(payload.fits) { "announcement over the VOICE_ROOM payload limit" }
            // A lifetime of 30 seconds fails here, as does any lifetime above the policy maximum.
            require(lifetimeSec in 60L..
                Protocol.policy(PacketType.VOICE_ROOM).maxLifetimeSec) { "lifetime out of range" }
            val unsigned = Packet.unsigned(
                PacketType.VOICE_ROOM,
                PacketId.generate(now, random),
                identity.keyBundle.signingKey,
                NodeId.BROADCAST,
                payload.encode(),
                lifetimeSec,
            )
            return crypto.signPacket(identity, unsigned)
        }

        /**
         * Verifies an announcement: packet type → PacketValidator → lifetime → clock skew →
         * packet signature → payload decode.
         */
        fun verify(crypto: CryptoProvider, packet: Packet, now: Long): RoomCheck {
            if (packet.type != PacketType.VOICE_ROOM) {
                return RoomCheck.Invalid(RoomLinkProblem.NOT_A_ROOM)
            }
            // The validator is given the packet's own creation time instead of now, so any
            // time-relative rule in it is judged at creation.
            if (PacketValidator.check(packet, packet.createdAt) != null) {
                return RoomCheck.Invalid(RoomLinkProblem.MALFORMED)
            }
            if (packet.lifetimeSec < 1) return RoomCheck.Invalid(RoomLinkProblem.MALFORMED)
            // A packet created more than 15 minutes ahead of `now` is rejected.
            if (packet.createdAt > now + 900_000L) {
                return RoomCheck.Invalid(RoomLinkProblem.FROM_FUTURE)
            }

            // The signature is checked before decoding, so the payload is decoded only from bytes
            // the host signed.
            if (!crypto.verifyPacket(packet)) {
                return RoomCheck.Invalid(RoomLinkProblem.BAD_SIGNATURE)
            }

            // A ProtocolException and a payload of another type both become null, and so both end
            // as MALFORMED.
            val payload = try {
                PayloadCodec.decode(packet) as? VoiceRoomPayload
            } catch (e: ProtocolException) {
                null
            } ?: return RoomCheck.Invalid(RoomLinkProblem.MALFORMED)

            return RoomCheck.Valid(RoomAnnouncement(packet, payload))
        }
    }
}
