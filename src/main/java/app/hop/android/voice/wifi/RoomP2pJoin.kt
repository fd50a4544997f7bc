package app.hop.android.voice.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.InetAddress

/**
 * Joins a host's Wi-Fi Direct group as a client (API 29+): the joiner-side twin of
 * [RoomWifiDirect]. The group is asked for by name and passphrase; the group owner is the host.
 * Callbacks arrive on the main thread; those of a released or replaced request are dropped.
 */
class RoomP2pJoin(context: Context) {
    private val app = context.applicationContext
    private val manager: WifiP2pManager? = app.getSystemService(WifiP2pManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var watchdog: Runnable? = null
    /** Bumped by every request and release, so late callbacks can tell they are stale. */
    private var generation = 0
    private var connected = false
    private var owner: InetAddress? = null

    /**
     * `onUnavailable(localized)`: true when the connect could not be asked for or was refused on
     * this phone, false when no group answered within [watchdogMs].
     */
    fun request(
        ssid: String,
        passphrase: String,
        watchdogMs: Int,
        onConnected: (InetAddress?) -> Unit,
        onUnavailable: (localized: Boolean) -> Unit,
        onLost: () -> Unit,
        onLink: (String) -> Unit = {},
    ) {
        release()
        val gen = generation
        val m = manager
        if (m == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !HotspotPermission.granted(app)) {
            return onUnavailable(true)
        }
        fun current() = generation == gen
        fun giveUp(localized: Boolean) {
            if (!current() || connected) return
            release()
            onUnavailable(localized)
        }
        val ch = try {
            // A channel disconnect counts as a lost group.
            m.initialize(app, Looper.getMainLooper()) { main.post { if (current()) lost(onLost) } }
        } catch (e: Exception) {
            null
        } ?: return giveUp(true)
        channel = ch
        val config = try {
            WifiP2pConfig.Builder()
                .setNetworkName(ssid)
                .setPassphrase(passphrase)
                .enablePersistentMode(false)
                .build()
        } catch (e: Exception) {
            Log.w(TAG, "p2p config refused: $e")
            return giveUp(true)
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (current() && intent.action == WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) {
                    check(m, ch, gen, onConnected, onLost, onLink)
                }
            }
        }
        receiver = r
        runCatching {
            ContextCompat.registerReceiver(
                app, r, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
        val w = Runnable { giveUp(false) }
        watchdog = w
        main.postDelayed(w, watchdogMs.toLong())
        try {
            m.connect(ch, config, P2pConnectListener { attempted -> giveUp(attempted) })
        } catch (e: Exception) {
            Log.w(TAG, "p2p connect: $e")
            giveUp(true)
        }
    }

    /** The group formed with someone else as owner: the host is reachable. A formed group that goes away is lost. */
    private fun check(
        m: WifiP2pManager,
        ch: WifiP2pManager.Channel,
        gen: Int,
        onConnected: (InetAddress?) -> Unit,
        onLost: () -> Unit,
        onLink: (String) -> Unit,
    ) {
        try {
            m.requestConnectionInfo(ch) { info ->
                if (generation != gen) return@requestConnectionInfo
                if (info != null && info.groupFormed && !info.isGroupOwner) {
                    if (connected) return@requestConnectionInfo
                    connected = true
                    owner = info.groupOwnerAddress
                    watchdog?.let { main.removeCallbacks(it) }
                    watchdog = null
                    runCatching {
                        m.requestGroupInfo(ch) { group ->
                            if (generation == gen && group != null) {
                                val mhz = group.frequency
                                onLink("${HotspotSecurity.frequencyBand(mhz)} $mhz MHz, Wi‑Fi Direct ${group.networkName}")
                            }
                        }
                    }
                    onConnected(owner)
                } else if (connected) {
                    lost(onLost)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "p2p call: $e")
        }
    }

    private fun lost(onLost: () -> Unit) {
        if (!connected) return
        connected = false
        owner = null
        onLost()
    }

    /** The group owner's address, once connected. */
    fun gateway(): InetAddress? =
        owner ?: if (connected) InetAddress.getByName(WifiDirectPlan.DEFAULT_OWNER_ADDRESS) else null

    /** Leaves the group (or stops asking for it) and closes the channel. */
    fun release() {
        generation++
        watchdog?.let { main.removeCallbacks(it) }
        watchdog = null
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        receiver = null
        val m = manager
        val ch = channel
        channel = null
        val wasConnected = connected
        connected = false
        owner = null
        if (m == null || ch == null) return
        try {
            val close = P2pCloseListener { closeChannel(ch) }
            if (wasConnected) m.removeGroup(ch, close) else m.cancelConnect(ch, close)
        } catch (e: Exception) {
            Log.w(TAG, "p2p call: $e")
            closeChannel(ch)
        }
    }

    private companion object {
        const val TAG = "HopWifiDirect"
    }
}
