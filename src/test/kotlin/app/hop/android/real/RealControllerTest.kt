package app.hop.android.real

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.data.HopDatabase
import app.hop.android.model.DataLoss
import app.hop.android.model.Draft
import app.hop.android.model.SendResult
import app.hop.android.ui.Peer
import app.hop.android.voice.net.VoiceHost
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.model.MessageStatus
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.RoomAnnouncement
import app.hop.core.voice.RoomIds
import app.hop.host.HostKeyStore
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app as it starts (HopApplication → RealController → Room + KeystoreVault + transports)
 * talking to a second HOP node: a plain JVM MeshRuntime listening with TcpTransport on loopback.
 * HopDatabase loads SQLCipher's library, so its package is instrumented (see HopDatabaseTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.hop.android.data"])
class RealControllerTest {
    private val app: HopApplication = ApplicationProvider.getApplicationContext()
    /** A HOP node on the JVM, as on a PC on the LAN. */
    private val node = Peer.onLan("Pi", acceptAll = true)
    private val controllers = mutableListOf<RealController>()

    @Before
    fun host() {
        lanPortFree()
        HostKeyStore.register()
        HostKeyStore.clear()
        // The user allowed notifications (asked for at onboarding).
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        controllers.forEach { it.shutDown() }
        node.close()
        HostKeyStore.unreadable = false
        lanPortFree()
    }

    @Test
    fun messagesAnotherNodeAndKeepsTheChatAfterARestart() {
        val c = (app.controller() as RealController).also { controllers += it }
        val self = await("ready") { c.state.value.selfKey.takeIf { c.state.value.ready && it.isNotEmpty() } }

        c.connectTo("127.0.0.1", node.port)
        await("the node's card") { c.state.value.contacts.firstOrNull { it.key == node.key && it.canWrite } }
        // The dial result names the node that answered.
        await("dial result") { c.state.value.connectStatus?.takeIf { "Pi" in it } }
        var sent: SendResult? = null
        c.send(node.key, Draft("cześć")) { sent = it }
        assertEquals(SendResult.Sent, await("send result") { sent })
        assertEquals("cześć", await("delivery") { node.received.firstOrNull() })

        node.write(c.state.value.qrPayload, "hej")
        await("reply in state") { c.state.value.messages[node.key]?.firstOrNull { !it.outgoing && it.text == "hej" } }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "hej" })

        // Opening the chat while the app is on screen sends the read receipt.
        c.uiVisible = true
        c.openChat(node.key)
        await("read receipt") { node.statuses.firstOrNull { it.status == MessageStatus.READ } }

        // Restart on the same database: the chat and the identity come back.
        c.shutDown()
        val again = RealController(app, app.prefs) { HopDatabase.open(app) }.also { controllers += it; it.start() }
        val texts = await("restored chat") {
            again.state.value.messages[node.key]?.map { it.text }?.takeIf { again.state.value.ready && it.size == 2 }
        }
        assertEquals(listOf("cześć", "hej"), texts)
        assertEquals(self, again.state.value.selfKey)
    }

    @Test
    fun anUnreadableKeyStoreIsWaitedForNotStartedOver() {
        val first = (app.controller() as RealController).also { controllers += it }
        val self = await("ready") { first.state.value.selfKey.takeIf { first.state.value.ready && it.isNotEmpty() } }
        first.shutDown()

        // Before the first unlock the key store refuses to read the key.
        HostKeyStore.unreadable = true
        val again = RealController(app, app.prefs) { HopDatabase.open(app) }.also { controllers += it; it.start() }
        Thread.sleep(3_000)
        assertFalse(again.state.value.ready)
        HostKeyStore.unreadable = false
        await("ready after unlock") { again.state.value.takeIf { it.ready } }
        assertEquals(self, again.state.value.selfKey)
        assertEquals(DataLoss.NONE, again.state.value.dataLoss)
    }

    @Test
    fun aRoomOnTheLanIsJoinedAndKeptWhenAProtectedOneLacksItsPassword() {
        val c = (app.controller() as RealController).also { controllers += it }
        await("ready") { c.state.value.takeIf { it.ready } }
        // The phone is on Wi-Fi, where a PC on the LAN hosts an open room and announces a protected one.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val crypto = BouncyCastleCrypto()
        val pc = crypto.generateIdentity()
        val loopback = InetAddress.getLoopbackAddress()
        val guests = LinkedBlockingQueue<Int>()
        val open = RoomIds.fresh(SystemRandom)
        val host = VoiceHost(crypto, pc, open, null, VoiceRoomPayload.MODE_BROADCAST, 10, "Pi", object : VoiceHost.Listener {
            override fun log(text: String) {}
            override fun participants(list: List<VoiceHost.Participant>) { guests += list.size }
            override fun floor(holder: Int?, sinceMs: Long?) {}
            override fun hostTurnEnded() {}
            override fun passwordExhausted() {}
            override fun audio(sender: Int, sequence: Long, timestamp: Long, payload: ByteArray, length: Int) {}
        }, loopback)
        val port = host.start()
        fun announce(id: ByteArray, protected: Boolean) = RoomAnnouncement.sign(crypto, pc, VoiceRoomPayload(
            id, "Pokój", "Pi", VoiceRoomPayload.MODE_BROADCAST, protected, false, 10, System.currentTimeMillis(),
            addresses = listOf(loopback.address), port = port,
        ), System.currentTimeMillis(), SystemRandom).encode()
        try {
            c.voice.join(announce(open, protected = false), null, null)
            assertEquals(1, guests.poll(30, TimeUnit.SECONDS))
            // A protected room asked for with no password fails on the phone; the room it is in stays.
            runBlocking { c.voice.join(announce(RoomIds.fresh(SystemRandom), protected = true), null, null).join() }
            assertNotNull(c.voice.joined)
        } finally {
            runBlocking { c.voice.leave().join() }
            host.close()
        }
    }

    /** Polls [probe] for up to 30 s, letting the main looper run posted callbacks. */
    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * The phone's LAN transport listens on the fixed port 7700; while another node holds it the
     * transport counts as broken and is restarted, dropping its links. Closing a runtime frees it
     * a moment later.
     */
    private fun lanPortFree() {
        await("port 7700 free") {
            runCatching { ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(7700)) } }.getOrNull()
        }
    }
}
