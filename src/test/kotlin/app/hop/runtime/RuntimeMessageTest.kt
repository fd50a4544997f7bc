/*
 * Runs two mesh runtimes joined by an in-memory pipe and follows one private text from start to
 * finish: Ann sends it, Bob receives it, Ann sees DELIVERED, Bob sends a read receipt and Ann sees
 * READ. The Pipe replaces a stream link, so the test needs no radio or socket. Each runtime has
 * one StreamTransport over one end of the pipe. Collectors copy each runtime's events into an
 * unbounded channel before the runtimes start, and each step then waits on its channel with a
 * timeout.
 */
package app.hop.runtime

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.ChatContentKind
import app.hop.core.model.MessageStatus
import app.hop.core.model.TransportKind
import app.hop.core.protocol.ChatContent
import app.hop.mesh.InMemoryMeshStore
import app.hop.mesh.MeshEngine
import app.hop.mesh.MeshEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class RuntimeMessageTest {
    /** Two ends of one in-memory byte stream; each write reaches the other end whole. */
    private class Pipe {
        /**
         * Exactly two ends; `other` picks whichever end is not this one, so the pipe only works as
         * a pair.
         */
        val ends = listOf(End(), End())

        inner class End : StreamPort {
            var events: StreamEvents? = null
            private val other get() = ends.first { it !== this }

            // Locking on the pipe makes the check of the other end and the onOpened calls one
            // step. The end that starts second fires onOpened on both ends, always with the fixed
            // connection id p.
            override fun start(events: StreamEvents) = synchronized(this@Pipe) {
                this.events = events
                if (other.events != null) ends.forEach { it.events!!.onOpened("p") }
            }

            // Data goes straight to the other end's onData on the caller's thread, without the
            // lock. The write counts as successful only while the other end is started.
            override fun write(connId: String, data: ByteArray, token: Long) {
                other.events?.onData(connId, data)
                events?.onWritten(connId, token, other.events != null)
            }

            override fun close(connId: String) = stop()

            // Closing either end or either connection shuts both ends: each hears onClosed and
            // loses its events, so later writes are dropped without any callback.
            override fun stop() = synchronized(this@Pipe) {
                ends.forEach { it.events?.onClosed("p"); it.events = null }
            }
        }
    }

    private val crypto = BouncyCastleCrypto()

    /**
     * Each runtime gets a fresh in-memory store and one simulated pipe transport. setUp runs on
     * the engine once it is created, as Bob's friend list is set below.
     */
    private fun runtime(id: IdentityKeys, name: String, port: StreamPort, setUp: (MeshEngine) -> Unit = {}) =
        MeshRuntime(
            id, name, crypto, InMemoryMeshStore(),
            listOf(StreamTransport("pipe", TransportKind.SIMULATED, TransportMetrics(1000, 10, 1, 8), port)),
            onEngineCreated = setUp,
        )

    @Test
    fun privateMessageIsDeliveredAckedAndRead() = runBlocking {
        val ann = crypto.generateIdentity()
        val bob = crypto.generateIdentity()
        val pipe = Pipe()
        val annRt = runtime(ann, "Ann", pipe.ends[0])
        // Bob lists Ann as a friend so that her private message is accepted.
        val bobRt = runtime(bob, "Bob", pipe.ends[1]) { it.setFriends(setOf(ann.nodeId)) }
        val annEvents = Channel<MeshEvent>(Channel.UNLIMITED)
        val bobEvents = Channel<MeshEvent>(Channel.UNLIMITED)
        // UNDISPATCHED runs each collector up to its first suspension right away, so both
        // subscribe before the runtimes start.
        val collectors = listOf(
            launch(start = CoroutineStart.UNDISPATCHED) { annRt.events.collect { annEvents.send(it) } },
            launch(start = CoroutineStart.UNDISPATCHED) { bobRt.events.collect { bobEvents.send(it) } },
        )
        // Reads events until pick returns non-null and discards the rest; throws after 20 seconds.
        suspend fun <T> Channel<MeshEvent>.await(pick: (MeshEvent) -> T?): T =
            withTimeout(20_000) { var got: T? = null; while (got == null) got = pick(receive()); got }
        try {
            annRt.start(); bobRt.start()
            val id = annRt.call { it.sendMessage(bob.keyBundle, ChatContent(ChatContentKind.TEXT, text = "hi Bob")) }
            val got = bobEvents.await { it as? MeshEvent.MessageReceived }
            assertEquals("hi Bob", got.content.text)
            assertEquals(ann.nodeId, got.sender)
            // Only a status change for the packet id Ann sent counts; other events are skipped.
            annEvents.await { e -> (e as? MeshEvent.MessageStatusChanged)?.takeIf { it.packetId == id && it.status == MessageStatus.DELIVERED } }
            // Bob marks the message read, using the packet id and sender he received, and Ann's
            // status should move to READ.
            bobRt.call { it.sendReadReceipt(got.packetId, got.sender) }
            annEvents.await { e -> (e as? MeshEvent.MessageStatusChanged)?.takeIf { it.packetId == id && it.status == MessageStatus.READ } }
            // Also checks the stored status, not just the event.
            assertEquals(MessageStatus.READ, annRt.call { it.messageStatus(id) })
        } finally {
            // runBlocking waits for its child coroutines, so the collectors must be cancelled for
            // the test to finish.
            collectors.forEach { it.cancel() }
            annRt.close(); bobRt.close()
        }
    }
}
