package app.hop.transport.tcp

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.model.ChatContentKind
import app.hop.core.model.TransportKind
import app.hop.core.protocol.ChatContent
import app.hop.mesh.InMemoryMeshStore
import app.hop.mesh.MeshEvent
import app.hop.relay.RelayStandIn
import app.hop.runtime.MeshRuntime
import app.hop.runtime.MeshTransport
import app.hop.runtime.TransportCallbacks
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TcpTransportTest {
    private val crypto = BouncyCastleCrypto()
    private val closing = mutableListOf<AutoCloseable>()

    /**
     * Reverse order closes the clients before the relay they were started after.
     */
    @After fun tearDown() = closing.reversed().forEach { runCatching { it.close() } }

    /**
     * The close is registered before start, so a start that throws is still cleaned up.
     */
    private fun runtime(name: String, transport: MeshTransport) =
        MeshRuntime(crypto.generateIdentity(), name, crypto, InMemoryMeshStore(), listOf(transport))
            .also { closing += AutoCloseable { it.close() }; it.start() }

    /** [from] seals a text to [to]; returns the text [to] received. */
    private fun exchange(from: MeshRuntime, to: MeshRuntime): String? = runBlocking {
        // One 30-second limit covers the whole exchange; a timeout throws rather than returning
        // null.
        withTimeout(30_000) {
            val keys = to.call { it.publicProfile.keys }
            // A private message is accepted from a contact (the app passes its contacts as friends).
            val sender = from.call { it.nodeId }
            to.call { it.setFriends(setOf(sender)) }
            from.call { it.sendMessage(keys, ChatContent(ChatContentKind.TEXT, text = "hello over tcp")) }
            // Suspends until the first MessageReceived event and returns its text.
            to.events.filterIsInstance<MeshEvent.MessageReceived>().first().content.text
        }
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test fun privateMessageCrossesALoopbackLink() {
        val port = freePort()
        val a = runtime("A", TcpTransport(port = port, id = "lan", kind = TransportKind.LOCAL_NETWORK))
        // B is built with no port; its link to A comes from connectTo below.
        val tcp = TcpTransport(port = null, id = "lan", kind = TransportKind.LOCAL_NETWORK)
        val b = runtime("B", tcp)
        val dialed = LinkedBlockingQueue<TcpTransport.DialResult>()
        runBlocking { while (!b.engineRunning()) delay(10) }
        tcp.connectTo("127.0.0.1", port) { dialed.put(it) }
        assertEquals(TcpTransport.DialResult.Connected, dialed.poll(10, TimeUnit.SECONDS))
        // B sends and A receives, so the message travels in the direction B dialed.
        assertEquals("hello over tcp", exchange(b, a))
    }

    @Test fun runtimesMeetThroughThePinnedRelay() {
        val relay = RelayStandIn.start().also { closing += it }
        val address = RelayAddress.parse(relay.address)!!
        // Each client lists the relay as its only static peer and pins the relay's certificate
        // through the parsed address.
        fun client(name: String) = runtime(
            name,
            TcpTransport(
                port = null, id = "inet", kind = TransportKind.INTERNET,
                staticPeers = listOf(InetSocketAddress.createUnresolved(address.host, address.port)),
                sslFactory = address.socketFactory(),
            ),
        )
        val a = client("A")
        val b = client("B")
        // A and B know only the relay, so the message has to pass through it.
        assertEquals("hello over tcp", exchange(a, b))
    }

    @Test fun aWrongPinIsRefusedAtTheTlsStage() {
        val relay = RelayStandIn.start().also { closing += it }
        val address = RelayAddress.parse(relay.address)!!
        // A pin that does not come from the relay's certificate, so the handshake should reject
        // it.
        val wrong = Base64.getEncoder().encodeToString(ByteArray(32))
        val tcp = TcpTransport(
            port = null, id = "inet", kind = TransportKind.INTERNET,
            staticPeers = listOf(InetSocketAddress.createUnresolved(address.host, address.port)),
            sslFactory = PinnedTls.socketFactory(wrong),
        )
        tcp.start(Recorder())
        closing += AutoCloseable { tcp.stop() }
        val deadline = System.currentTimeMillis() + 10_000
        // Dialing static peers happens in the background, so lastFailure is polled for up to 10
        // seconds.
        while (tcp.lastFailure == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val failure = tcp.lastFailure!!
        // The failure must come from the TLS stage with a message about the pin, and no link may
        // be counted.
        assertEquals("tls", failure.stage)
        assertTrue(failure.error.message.orEmpty(), "pinned" in failure.error.message.orEmpty().lowercase())
        assertEquals(0, tcp.linkCount)
    }

    @Test fun aSilentLinkIsDropped() {
        val port = freePort()
        val tcp = TcpTransport(
            port = port, id = "lan", kind = TransportKind.LOCAL_NETWORK,
            limits = TcpTransport.Limits.PHONE.copy(idleLimitMs = 300),
        )
        val recorder = Recorder()
        tcp.start(recorder)
        closing += AutoCloseable { tcp.stop() }
        // The raw socket connects but sends nothing. The transport should report the link down and
        // close it, which this side reads as end of stream (-1).
        Socket("127.0.0.1", port).use { silent ->
            silent.soTimeout = 10_000
            assertTrue(recorder.down.await(10, TimeUnit.SECONDS))
            assertEquals(-1, silent.getInputStream().read())
        }
        // Exactly one link was dropped for being idle.
        assertEquals(1L, tcp.idleDrops)
    }

    /**
     * Records only link-down, as a one-shot latch.
     */
    private class Recorder : TransportCallbacks {
        val down = CountDownLatch(1)
        override fun onLinkUp(linkId: String) {}
        override fun onReceive(linkId: String, bytes: ByteArray) {}
        override fun onSendComplete(linkId: String, sendId: Long, success: Boolean) {}
        override fun onLinkDown(linkId: String) = down.countDown()
    }
}
