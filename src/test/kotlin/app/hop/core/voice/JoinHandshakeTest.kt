/*
 * Runs the voice-room join handshake between a host and a guest in memory, passing each side's
 * output bytes straight to the other. With a matching password, six messages lead to an
 * established session on both ends, whose control channel and media keys interoperate. With a
 * wrong password, the host refuses at the proof step and its refusal bytes make the guest fail
 * too. The host uses a clock fixed at 1 000 000 ms and a shared guess limiter.
 */
package app.hop.core.voice

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.signProfile
import app.hop.core.model.Clock
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.ProfileCard
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JoinHandshakeTest {
    private val crypto = BouncyCastleCrypto()
    private val hostId = crypto.generateIdentity()
    private val guestId = crypto.generateIdentity()
    private val card = crypto.signProfile(guestId, ProfileCard.unsigned(guestId.keyBundle, "Guest", null, null, 1L))
    private val room = RoomIds.fresh(SystemRandom)
    private val limiter = JoinGuessLimiter()

    /**
     * Host side for one room and password, given its identity, the guess limiter and the fixed
     * clock.
     */
    private val host = HostHandshake(
        crypto, hostId, room, RoomPassword.of("pass word"), limiter, SystemRandom, Clock { 1_000_000L }, "peer-1",
    )

    /**
     * The guest knows the host's signing key and the room id in advance and brings its own signed
     * card.
     */
    private fun guest(password: String) = ParticipantHandshake(
        crypto, guestId, card, hostId.keyBundle.signingKey, room, RoomPassword.of(password), SystemRandom,
    )

    @Test
    fun rightPasswordAgreesOnKeys() {
        // NFKC turns the no-break space into a plain one and the trailing space is trimmed.
        val guest = guest("pass\u00a0word ")
        // Each step returns bytes for the other side, in the order start, accept, prove, vouch,
        // identify, then both sides are established.
        val accept = host.receive(guest.start()) as JoinStep.Send
        val prove = guest.receive(accept.bytes) as JoinStep.Send
        val vouch = host.receive(prove.bytes) as JoinStep.Send
        val identify = guest.receive(vouch.bytes) as JoinStep.Send
        val admitted = host.receive(identify.bytes) as JoinStep.Established
        // The host's final step still carries bytes for the guest, so admitted.bytes is expected
        // to be non-null.
        val joined = guest.receive(admitted.bytes!!) as JoinStep.Established
        val h = admitted.session
        val g = joined.session

        // Both sides derive the same session id, and each holds the other's signing key. The host
        // also holds the guest's card.
        assertArrayEquals(h.sessionId, g.sessionId)
        assertArrayEquals(guestId.keyBundle.signingKey, h.peerKey)
        assertEquals(card, h.peerCard)
        assertArrayEquals(hostId.keyBundle.signingKey, g.peerKey)
        // A floor grant sealed on the host channel opens on the guest channel with its 60 000 ms
        // limit intact.
        val grant = (g.channel.open(h.channel.seal(ControlMessage.FloorGrant(3, 60_000L))) as ControlResult.Message)
            .message as ControlMessage.FloorGrant
        assertEquals(60_000L, grant.maxTalkMs)
        // Media sealed by the guest's sender opens with the host's receiver at the same time
        // value, 5 000.
        val frame = g.media.sender.seal(3, 1L, 960L, byteArrayOf(1, 2, 3), 5_000L)
        assertArrayEquals(byteArrayOf(1, 2, 3), (h.media.receiver.open(frame, 5_000L) as MediaResult.Frame).payload)
    }

    @Test
    fun wrongPasswordFailsOnBothSides() {
        val guest = guest("pass-word")
        val accept = host.receive(guest.start()) as JoinStep.Send
        val prove = guest.receive(accept.bytes) as JoinStep.Send
        // The host's failure step carries bytes telling the guest why it was refused.
        val refused = host.receive(prove.bytes) as JoinStep.Failed
        assertEquals(JoinFailure.WRONG_PASSWORD, refused.failure)
        val told = guest.receive(refused.bytes!!) as JoinStep.Failed
        assertEquals(JoinFailure.WRONG_PASSWORD, told.failure)
        // A failed join leaves the host with no participant.
        assertTrue(host.participant == null)
    }
}
