/*
 * Runs Android transports under Robolectric. In the first test, one LAN transport dials another
 * over loopback. The first dial must connect, the listener must report a link id starting with
 * lan:, and a second dial to the same address must report AlreadyConnected. The second test checks
 * that BLE, Wi-Fi Aware and Nearby report themselves unavailable without hardware, and that BLE's
 * first diagnostics line says so after start.
 */
package app.hop.transport.lan

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.hop.runtime.TransportCallbacks
import app.hop.transport.ble.BleTransport
import app.hop.transport.nearby.NearbyTransport
import app.hop.transport.tcp.TcpTransport
import app.hop.transport.wifiaware.WifiAwareTransport
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

// Conscrypt reads android.os.Build outside the sandbox; a plain-JVM test in the same JVM may have
// already failed to initialise that class there (kotlin.random probes it).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LanTransportTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Records only link-up ids, in a blocking queue the test can poll with a timeout.
     */
    private class Ups : TransportCallbacks {
        val up = LinkedBlockingQueue<String>()
        override fun onLinkUp(linkId: String) { up.put(linkId) }
        override fun onReceive(linkId: String, bytes: ByteArray) {}
        override fun onSendComplete(linkId: String, sendId: Long, success: Boolean) {}
        override fun onLinkDown(linkId: String) {}
    }

    @Test fun connectToReachesAListeningPeer() {
        // Binding port 0 and closing the socket gives a port that was free a moment ago.
        val port = ServerSocket(0).use { it.localPort }
        val listener = LanTransport(context, port)
        val dialer = LanTransport(context, ServerSocket(0).use { it.localPort })
        val heard = Ups()
        listener.start(heard)
        dialer.start(Ups())
        try {
            val results = LinkedBlockingQueue<TcpTransport.DialResult>()
            // connectTo reports through a callback, so results are queued and polled with a
            // timeout.
            dialer.connectTo("127.0.0.1", port) { results.put(it) }
            assertEquals(TcpTransport.DialResult.Connected, results.poll(10, TimeUnit.SECONDS))
            // The listener must see the incoming link too, not just the dialer.
            assertTrue(heard.up.poll(10, TimeUnit.SECONDS)!!.startsWith("lan:"))
            dialer.connectTo("127.0.0.1", port) { results.put(it) }
            assertEquals(TcpTransport.DialResult.AlreadyConnected, results.poll(10, TimeUnit.SECONDS))
        } finally {
            dialer.stop()
            listener.stop()
        }
    }

    @Test fun radiosWithoutHardwareSayUnavailable() {
        val ble = BleTransport(context)
        assertFalse(ble.isAvailable())
        assertFalse(WifiAwareTransport(context).isAvailable())
        assertFalse(NearbyTransport(context).isAvailable())
        ble.start(Ups())
        val deadline = System.currentTimeMillis() + 5_000
        // The unavailable state may arrive only after start returns, so diagnostics are polled for
        // up to 5 seconds. The final assert prints the last line if it failed.
        while (!ble.diagnostics().first().startsWith("ble: unavailable") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        ble.stop()
        assertTrue(ble.diagnostics().first(), ble.diagnostics().first().startsWith("ble: unavailable"))
    }
}
