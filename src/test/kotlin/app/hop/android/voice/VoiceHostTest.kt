/*
 * Starts VoiceHost instances on the loopback address and connects VoiceParticipant clients over
 * real sockets. The tests cover admission, password refusal and lockout, audio in both directions,
 * the push-to-talk floor, and kicking with a ban. Callbacks land in LinkedBlockingQueues: the
 * host's in hostEvents, each guest's in its own Guest. next<T>() polls a queue, dropping events of
 * other types, until one of type T arrives. Every host and guest created is kept in a list, so
 * close() can make guests leave and then close hosts after each test.
 */
package app.hop.android.voice

import app.hop.android.voice.net.SocketBinder
import app.hop.android.voice.net.VoiceHost
import app.hop.android.voice.net.VoiceParticipant
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.signProfile
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.ProfileCard
import app.hop.core.voice.ControlMessage
import app.hop.core.voice.JoinFailure
import app.hop.core.voice.RoomIds
import app.hop.core.voice.RoomPassword
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A room host and its participants on loopback: join, refusal, audio, floor, kick. */
class VoiceHostTest {
    private val crypto = BouncyCastleCrypto()
    /**
     * The host's identity; guests are given its signing key to expect.
     */
    private val hostId = crypto.generateIdentity()
    /**
     * All guests share this identity unless another is passed, so a ban on one applies to the
     * next.
     */
    private val guestId = crypto.generateIdentity()
    /**
     * One fresh room id per test instance, used by host and guests.
     */
    private val room = RoomIds.fresh(SystemRandom)
    private val loopback = InetAddress.getLoopbackAddress()
    private val hostEvents = LinkedBlockingQueue<Any>()
    private val hosts = ArrayList<VoiceHost>()
    private val guests = ArrayList<VoiceParticipant>()

    private class Audio(val sender: Int, val bytes: ByteArray)
    /**
     * A null holder means nobody holds the floor.
     */
    private class Floor(val holder: Int?)

    private val hostListener = object : VoiceHost.Listener {
        override fun log(text: String) {}
        // The participant list arrives as a plain List, which next<List<*>> picks out.
        override fun participants(list: List<VoiceHost.Participant>) { hostEvents.add(list) }
        override fun floor(holder: Int?, sinceMs: Long?) { hostEvents.add(Floor(holder)) }
        override fun hostTurnEnded() {}
        override fun passwordExhausted() {}
        override fun audio(sender: Int, sequence: Long, timestamp: Long, payload: ByteArray, length: Int) {
            // The callback hands a buffer plus a length; copyOf(length) keeps just those bytes.
            hostEvents += Audio(sender, payload.copyOf(length))
        }
    }

    private class Guest : VoiceParticipant.Listener {
        val events = LinkedBlockingQueue<Any>()
        override fun joined(welcome: ControlMessage.Welcome) { events.add(welcome) }
        override fun control(message: ControlMessage) { events.add(message) }
        override fun media(sender: Int, sequence: Long, timestamp: Long, payload: ByteArray) { events.add(Audio(sender, payload)) }
        /**
         * Queued as a Pair of failure and retry delay, which tests take with next<Pair<*, *>>.
         */
        override fun failed(failure: JoinFailure?, retryAfterMs: Long) { events.add((failure to retryAfterMs)) }
        override fun disconnected() { events.add("disconnected") }
    }

    private fun host(password: String?, mode: Int): Int {
        val h = VoiceHost(crypto, hostId, room, password?.let { RoomPassword.of(it) }, mode, 10, "Host", hostListener, loopback)
        hosts += h
        // start() returns the port the host bound, which guests then dial.
        return h.start()
    }

    private fun guest(port: Int, password: String?, who: IdentityKeys = guestId): Pair<VoiceParticipant, Guest> {
        // Each guest signs its own profile card named "Guest"; the host lists participants with
        // this card.
        val card = crypto.signProfile(who, ProfileCard.unsigned(who.keyBundle, "Guest", null, null, 1L))
        val events = Guest()
        // The guest gets the host's signing key, the room, the password and a single loopback
        // address to dial.
        val p = VoiceParticipant(
            crypto, who, card, hostId.keyBundle.signingKey, room, password?.let { RoomPassword.of(it) },
            listOf(InetSocketAddress(loopback, port)), SocketBinder.DEFAULT, events,
        )
        guests += p
        p.start()
        return p to events
    }

    private inline fun <reified T> LinkedBlockingQueue<Any>.next(): T {
        while (true) {
            // With no event for 10 s, throws an AssertionError naming the expected type.
            val e = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${T::class.simpleName} in time")
            // reified lets the is-check test T at run time; other events are dropped.
            if (e is T) return e
        }
    }

    @After
    fun close() {
        // Guests leave before hosts close.
        guests.forEach { it.leave() }
        hosts.forEach { it.close() }
    }

    @Test
    fun passwordJoinIsAdmitted() {
        val port = host("sesame", mode = 0)
        val (_, g) = guest(port, "sesame")
        // The host itself is sender 0, so the first guest is index 1.
        assertEquals(1, g.events.next<ControlMessage.Welcome>().participantIndex)
        // The first participants event after the join lists just this guest.
        val list = hostEvents.next<List<*>>().map { it as VoiceHost.Participant }
        assertEquals(1, list.size)
        assertArrayEquals(guestId.keyBundle.signingKey, list[0].key)
        assertEquals("Guest", list[0].card?.displayName)
    }

    @Test
    fun wrongPasswordIsRefusedAndCountedToLockout() {
        val port = host("sesame", mode = 0)
        // Four wrong guesses are refused outright; the fifth earns the source a lockout.
        repeat(4) {
            // A zero retry delay marks a plain refusal.
            assertEquals(JoinFailure.WRONG_PASSWORD to 0L, guest(port, "guess").second.events.next<Pair<*, *>>())
        }
        val fifth = guest(port, "guess").second.events.next<Pair<*, *>>()
        assertEquals(JoinFailure.WRONG_PASSWORD, fifth.first)
        assertTrue(fifth.second as Long > 0)
        // Now even the right password waits out the lockout.
        assertEquals(JoinFailure.LOCKED, guest(port, "sesame").second.events.next<Pair<*, *>>().first)
    }

    @Test
    fun hostAudioReachesTheParticipant() {
        val port = host(null, mode = 0)
        val (_, g) = guest(port, null)
        g.events.next<ControlMessage.Welcome>()
        // 40 bytes 0..39, of which only the first 30 are handed over as the length; 320 is passed
        // as given.
        val opus = ByteArray(40) { it.toByte() }
        hosts[0].ownAudio(opus, 30, 320)
        val heard = g.events.next<Audio>()
        // Sender 0 is the host.
        assertEquals(0, heard.sender)
        assertArrayEquals(opus.copyOf(30), heard.bytes)
    }

    @Test
    fun pushToTalkGrantsTheFloorAndRelaysTheTalker() {
        // Mode 1 here; the other tests run with mode 0.
        val port = host(null, mode = 1)
        val (p, g) = guest(port, null)
        g.events.next<ControlMessage.Welcome>()
        p.requestFloor()
        val grant = g.events.next<ControlMessage.FloorGrant>()
        // The floor goes to index 1, the guest, and the host reports the same holder.
        assertEquals(1, grant.index)
        assertEquals(1, hostEvents.next<Floor>().holder)
        p.sendAudio(byteArrayOf(7, 7, 7), 3)
        val heard = hostEvents.next<Audio>()
        assertEquals(1, heard.sender)
        assertArrayEquals(byteArrayOf(7, 7, 7), heard.bytes)
        // Releasing sets the host's floor holder back to null.
        p.releaseFloor()
        assertEquals(null, hostEvents.next<Floor>().holder)
    }

    @Test
    fun kickedParticipantIsDisconnectedAndABanKeepsItOut() {
        val port = host(null, mode = 0)
        val (_, g) = guest(port, null)
        g.events.next<ControlMessage.Welcome>()
        assertEquals(1, hostEvents.next<List<*>>().size)
        // Kicks index 1 with a ban; the guest gets a Kick with reason BANNED and the host's list
        // empties.
        hosts[0].kick(1, ban = true)
        assertEquals(ControlMessage.BANNED, g.events.next<ControlMessage.Kick>().reason)
        assertTrue(hostEvents.next<List<*>>().isEmpty())
        // A new guest with the same identity is refused.
        assertEquals(JoinFailure.REFUSED, guest(port, null).second.events.next<Pair<*, *>>().first)
    }
}
