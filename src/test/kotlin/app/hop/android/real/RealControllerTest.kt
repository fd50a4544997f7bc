package app.hop.android.real

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.data.HopDatabase
import app.hop.android.model.DataLoss
import app.hop.android.model.Draft
import app.hop.android.model.SendResult
import app.hop.android.ui.Peer
import app.hop.core.model.MessageStatus
import app.hop.host.HostKeyStore
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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
