/*
 * Covers packet encoding, signatures, validation policy and the canonical CBOR decoder. A local
 * helper signs packets from one identity, stamped at a fixed time, with each type's default hop
 * limit. The tests round-trip a broadcast and show that the hop count is left out of the signature
 * while payload and signature bytes are not. They walk the validator through destination, clock
 * and hop rules per packet type. They also feed the CBOR decoder non-canonical or over-limit
 * inputs that must all fail as MALFORMED_CBOR.
 */
package app.hop.core.protocol

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.signPacket
import app.hop.core.crypto.verifyPacket
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.model.SystemRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketTest {
    private val crypto = BouncyCastleCrypto()
    private val me = crypto.generateIdentity()
    private val peer = crypto.generateIdentity()
    private val now = 1_760_000_000_000L

    /**
     * Any payload is accepted for any type here, so a MESSAGE or PING may carry a
     * BroadcastPayload. The hop limit falls back to the type's policy default.
     */
    private fun packet(type: PacketType, to: NodeId, payload: Payload, hopLimit: Int? = null) = crypto.signPacket(
        me,
        Packet.unsigned(
            type, PacketId.generate(now, SystemRandom), me.keyBundle.signingKey, to, payload.encode(),
            hopLimit = hopLimit ?: Protocol.policy(type).defaultHopLimit,
        ),
    )

    @Test
    fun encodeDecodeAndTamperedSignature() {
        val p = packet(PacketType.BROADCAST, NodeId.BROADCAST, BroadcastPayload("hello all", "Ann"))
        // Decodes and validates at the same now the packet id was stamped with, so no clock rule
        // trips.
        val back = PacketValidator.decodeAndCheck(p.encode(), now)
        assertEquals(p, back)
        assertTrue(crypto.verifyPacket(back))
        val payload = PayloadCodec.decode(back) as BroadcastPayload
        assertEquals("hello all", payload.text)
        // A relay may raise the hop count: the signature does not cover it.
        assertTrue(crypto.verifyPacket(Packet.decode(back.withHopCount(3).encode())))

        val bytes = p.encode()
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte() // signature
        assertFalse(crypto.verifyPacket(Packet.decode(bytes)))
        val body = p.encode()
        body[110] = (body[110].toInt() xor 1).toByte() // payload
        assertFalse(crypto.verifyPacket(Packet.decode(body)))
    }

    @Test
    fun validatorPolicy() {
        // A broadcast aimed at a single peer, and a message addressed to the sender itself, both
        // fail with BAD_DESTINATION.
        val flood = packet(PacketType.BROADCAST, peer.nodeId, BroadcastPayload("x", "Ann"))
        assertEquals(ProtocolError.BAD_DESTINATION, PacketValidator.check(flood, now))
        val toSelf = packet(PacketType.MESSAGE, me.nodeId, BroadcastPayload("x", "Ann"))
        assertEquals(ProtocolError.BAD_DESTINATION, PacketValidator.check(toSelf, now))
        val ok = packet(PacketType.BROADCAST, NodeId.BROADCAST, BroadcastPayload("x", "Ann"))
        assertNull(PacketValidator.check(ok, now))
        // Checking 16 minutes before creation gives FROM_FUTURE.
        assertEquals(ProtocolError.FROM_FUTURE, PacketValidator.check(ok, now - 16 * 60_000L))
        // Broadcast lives 30 minutes; expiry at exactly createdAt + lifetime.
        assertEquals(ProtocolError.EXPIRED, PacketValidator.check(ok, now + 30 * 60_000L))
        // A hop count of 5 fails for a broadcast built with its default limit.
        assertEquals(ProtocolError.BAD_HOPS, PacketValidator.check(ok.withHopCount(5), now))
        // LINK_LOCAL: exactly one hop, and ten minutes of grace past the lifetime.
        val ping = packet(PacketType.PING, NodeId.BROADCAST, BroadcastPayload("x", "Ann"))
        // With a one-minute lifetime, now + 1 min + 9 min still passes and now + 1 min + 10 min
        // fails, so the grace boundary is exclusive as well.
        assertNull(PacketValidator.check(ping, now + 60_000L + 9 * 60_000L))
        assertEquals(ProtocolError.EXPIRED, PacketValidator.check(ping, now + 60_000L + 10 * 60_000L))
        val twoHops = packet(PacketType.PING, NodeId.BROADCAST, BroadcastPayload("x", "Ann"), hopLimit = 2)
        // A PING built with hop limit 2 fails as BAD_HOPS from the limit alone, before any relay
        // has touched it.
        assertEquals(ProtocolError.BAD_HOPS, PacketValidator.check(twoHops, now))
    }

    @Test
    fun cborRejectsNonCanonicalAndOverLimits() {
        // Turns hex pairs into bytes and asserts the decoder throws ProtocolException with
        // MALFORMED_CBOR. The hex doubles as the assertion message.
        fun rejects(hex: String, limits: CborLimits = CborLimits.DEFAULT) {
            val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val e = runCatching { Cbor.decode(bytes, limits) }.exceptionOrNull()
            assertTrue(hex, e is ProtocolException && e.error == ProtocolError.MALFORMED_CBOR)
        }
        rejects("1805") // non-shortest integer
        rejects("a201000100") // duplicate key
        rejects("a202000100") // keys out of order
        rejects("9f00ff") // indefinite length
        rejects("0000") // trailing bytes
        rejects("8181818100", CborLimits(maxDepth = 3)) // nesting
        rejects("83000000", CborLimits(maxItems = 3)) // 4 items with the array itself
        // A canonical two-item array of 0 and -500 decodes. 0x39 takes a two-byte argument, 0x01f3
        // = 499, and -1 - 499 = -500.
        assertEquals(Cbor.Array(listOf(Cbor.Int(0), Cbor.Int(-500))), Cbor.decode(byteArrayOf(0x82.toByte(), 0, 0x39, 0x01, 0xf3.toByte())))
    }
}
