package app.hop.android.voice.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Hosts a Wi-Fi Direct group for a room and reports what it made; while the
 * group is up it is watched so the room can react to a lost group.
 */
class RoomWifiDirect(context: Context) {
    private val app = context.applicationContext

    private val manager: WifiP2pManager? = app.getSystemService(WifiP2pManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val steps = mutableListOf<String>()

    private var channel: WifiP2pManager.Channel? = null
    private var ssid: String? = null   // network we host, for stop()
    private var pending: String? = null // network being created, for stop()
    private var receiver: BroadcastReceiver? = null
    private var stopped = false
    private var up = false

    /**
     * True only after a group was confirmed up, and until it is lost or stop runs.
     */
    val active: Boolean
        get() = up && !stopped

    /** Called on the main thread when a group that was up is lost, with a
     *  negative reason code. Fires at most once per group. */
    var onStoppedBySystem: ((reason: Int) -> Unit)? = null

    sealed interface Result {
        class Started(
            val ssid: String,
            val passphrase: String,
            /** The owner's address on the group — this phone's address. */
            val owner: Inet4Address,
            val iface: String?,
            val band: Int,
            val frequencyMhz: Int,
            val steps: List<String>,
        ) : Result

        /**
         * reason is either a framework failure code from createGroup or a local negative code: -1
         * for a refused or throwing call, -5 for Wi‑Fi off, -6 for no group within the deadline.
         */
        class Failed(val reason: Int, val steps: List<String>) : Result
    }

    /** Callbacks that arrive after [stop] are dropped. */
    fun start(onResult: (Result) -> Unit) {
        val m = manager ?: return onResult(Result.Failed(-1, listOf("no WifiP2pManager or no permission")))
        if (!HotspotPermission.granted(app)) return onResult(Result.Failed(-1, listOf("no WifiP2pManager or no permission")))
        val wifi = app.getSystemService(WifiManager::class.java)
        if (wifi == null || !wifi.isWifiEnabled) return onResult(Result.Failed(-5, listOf("Wi‑Fi is off (Wi‑Fi Direct needs it)")))

        val ch = try {
            // A channel disconnect is treated as a lost group (-3); lost ignores it unless a group
            // is up.
            m.initialize(app, Looper.getMainLooper()) { main.post { lost(-3) } }
        } catch (e: Exception) {
            null
        } ?: return onResult(Result.Failed(-1, listOf("initialize failed")))
        channel = ch

        fun remove(then: () -> Unit) {
            // If removeGroup throws, then runs directly, so the start sequence still continues.
            safely({ then() }) { m.removeGroup(ch, done(then)) }
        }
        // A leftover group of ours is removed before a new one is created;
        // any other group is only listed.
        safely({ onResult(Result.Failed(-1, steps.toList())) }) {
            m.requestGroupInfo(ch) { group ->
                if (stopped) return@requestGroupInfo
                if (group != null && group.isGroupOwner && WifiDirectPlan.isHopGroup(group.networkName)) {
                    steps += "removed a leftover group ${group.networkName}"
                    remove { tryBand(0, onResult) }
                } else {
                    if (group != null) steps += "another group runs: ${group.networkName} (owner=${group.isGroupOwner})"
                    tryBand(0, onResult)
                }
            }
        }
    }

    /** Creates a group on [WifiDirectPlan.BANDS] at [index], falling back to
     *  the next band on failure. */
    private fun tryBand(index: Int, onResult: (Result) -> Unit) {
        if (stopped) return
        fun fallBack(reason: Int) {
            // Bands are tried in order with 500 ms between attempts; only the last band's failure
            // reaches onResult.
            if (index + 1 < WifiDirectPlan.BANDS.size) main.postDelayed({ tryBand(index + 1, onResult) }, 500)
            else onResult(Result.Failed(reason, steps.toList()))
        }
        val m = manager ?: return
        val ch = channel ?: return
        val band = WifiDirectPlan.BANDS[index]
        val creds = WifiDirectPlan.newCredentials()
        // Recorded before creation so stop can remove a group that comes up after stop was called.
        pending = creds.ssid
        val config = try {
            WifiP2pConfig.Builder()
                .setNetworkName(creds.ssid)
                .setPassphrase(creds.passphrase)
                .setGroupOperatingBand(band)
                .enablePersistentMode(false)
                .build()
        } catch (e: Exception) {
            // The config for this band was refused; try the next band.
            steps += "config ${WifiDirectPlan.bandLabel(band)} refused: ${e.javaClass.simpleName}"
            return fallBack(-1)
        }
        try {
        m.createGroup(ch, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                if (stopped) return
                awaitGroup(creds, band, System.currentTimeMillis()) { started ->
                    if (started != null) onResult(started)
                    else {
                        steps += "createGroup ${WifiDirectPlan.bandLabel(band)} → no group in 6 s"
                        // The unconfirmed group is removed before the next band; fallBack runs
                        // whether removal succeeds, fails or throws.
                        safely({ fallBack(-6) }) { m.removeGroup(ch, done { fallBack(-6) }) }
                    }
                }
            }
            override fun onFailure(reason: Int) {
                steps += "createGroup ${WifiDirectPlan.bandLabel(band)} → ${WifiDirectPlan.failureLabel(reason)}"
                Log.w("HopWifiDirect", "createGroup ${WifiDirectPlan.bandLabel(band)}: ${WifiDirectPlan.failureLabel(reason)}")
                fallBack(reason)
            }
        })
        } catch (e: Exception) {
            Log.w("HopWifiDirect", "p2p call: $e")
            steps += "createGroup threw"
            fallBack(-1)
        }
    }

    /** Polls until our group is up with us as owner, or gives up after 6 s. */
    private fun awaitGroup(
        creds: WifiDirectPlan.Credentials,
        band: Int,
        since: Long,
        onFound: (Result.Started?) -> Unit,
    ) {
        val m = manager ?: return
        val ch = channel ?: return
        if (stopped) return
        // Measured from createGroup's success, across retries.
        val giveUp = System.currentTimeMillis() - since > WifiDirectPlan.GROUP_WAIT_MS

        fun later() = main.postDelayed({ awaitGroup(creds, band, since, onFound) }, 300)

        try {
        m.requestGroupInfo(ch) { group ->
            if (stopped) return@requestGroupInfo
            if (group == null || !group.isGroupOwner || group.networkName != creds.ssid) {
                if (giveUp) onFound(null) else later()
                return@requestGroupInfo
            }
            try {
            m.requestConnectionInfo(ch) requested@{ info ->
                if (stopped) return@requested
                // Prefer the group interface's address; retry until the
                // deadline, then fall back to connection info or the usual
                // group-owner address.
                val owner = interfaceIpv4(group.getInterface())
                    ?: if (!giveUp) {
                        later()
                        return@requested
                    } else (info?.groupOwnerAddress as? Inet4Address
                        ?: InetAddress.getByName(WifiDirectPlan.DEFAULT_OWNER_ADDRESS) as Inet4Address)
                // ssid and up are set only once an owner address is known; until then active stays
                // false.
                ssid = creds.ssid
                up = true
                steps += "createGroup ${WifiDirectPlan.bandLabel(band)} → ok"
                // Reports 0 when the frequency cannot be read.
                val freq = runCatching { group.frequency }.getOrDefault(0)
                Log.i("HopWifiDirect", "group ${creds.ssid} on ${group.getInterface()} $owner, $freq MHz (asked ${WifiDirectPlan.bandLabel(band)})")
                // Watching starts before the result is delivered, so a loss during onFound is
                // still seen.
                watch()
                onFound(
                    Result.Started(
                        ssid = creds.ssid,
                        passphrase = group.passphrase?.takeIf(WifiDirectPlan::validPassphrase) ?: creds.passphrase,
                        owner = owner,
                        iface = group.getInterface(),
                        band = band,
                        frequencyMhz = freq,
                        steps = steps.toList(),
                    ),
                )
            }
            } catch (e: Exception) {
                Log.w("HopWifiDirect", "p2p call: $e")
                onFound(null)
            }
        }
        } catch (e: Exception) {
            Log.w("HopWifiDirect", "p2p call: $e")
            onFound(null)
        }
    }

    // --- group lifetime ----------------------------------------------------

    /** Watch the group while it is up. P2P being disabled loses the group at
     *  once; a connection change is checked again before it counts. */
    private fun watch() {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Drops broadcasts that arrive after stop or after the group was already lost.
                if (!active) return
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION ->
                        // P2P was disabled: the group is gone.
                        if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                            == WifiP2pManager.WIFI_P2P_STATE_DISABLED
                        ) lost(-4)

                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                        main.postDelayed({ check(confirm = false) }, 400)
                }
            }
        }
        receiver = r
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        runCatching { ContextCompat.registerReceiver(app, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED) }
    }

    /** Our group counts as lost only if it is missing on two checks, 1.5 s apart. */
    private fun check(confirm: Boolean) {
        val m = manager ?: return
        val ch = channel ?: return
        if (!active) return
        try {
            m.requestGroupInfo(ch) requested@{ group ->
                if (!active) return@requested
                if (group != null && group.networkName == ssid) return@requested
                if (confirm) lost(-2) else main.postDelayed({ check(confirm = true) }, 1500)
            }
        } catch (e: Exception) {
            Log.w("HopWifiDirect", "p2p call: $e")
        }
    }

    /** Fires once per group (up flips). The channel stays open until [stop]. */
    private fun lost(reason: Int) {
        if (!up || stopped) return
        // Cleared before the callback, so repeated calls for the same group are no-ops.
        up = false
        Log.w("HopWifiDirect", "group $ssid gone (reason $reason)")
        unwatch()
        onStoppedBySystem?.invoke(reason)
    }

    private fun unwatch() {
        // Unregistering a receiver that was never registered throws; that is ignored here.
        receiver?.let { runCatching { app.unregisterReceiver(it) } }
        receiver = null
    }

    /** Removes our group if it is up and closes the channel, at the latest
     *  after 3 s. */
    fun stop() {
        if (stopped) return
        // Set first so every in-flight callback and pending poll drops its work.
        stopped = true
        up = false
        unwatch()
        val m = manager
        val ch = channel
        // Cleared so tryBand, awaitGroup and check return early from now on.
        channel = null
        if (m == null || ch == null) return
        // Only groups we made are removed.
        val ours = setOfNotNull(ssid, pending)
        safely({ closeChannel(ch) }) {
            m.requestGroupInfo(ch) { group ->
                // With nothing recorded, any hop group we own counts as ours.
                if (group != null && group.isGroupOwner &&
                    (group.networkName in ours || ours.isEmpty() && WifiDirectPlan.isHopGroup(group.networkName))
                )
                    safely({ closeChannel(ch) }) { m.removeGroup(ch, done { closeChannel(ch) }) }
                else closeChannel(ch)
            }
        }
        // Closes the channel even if no callback ever arrives, so closeChannel can be reached
        // twice for the same channel.
        main.postDelayed({ closeChannel(ch) }, 3_000)
    }

    private fun done(then: () -> Unit) = DoneListener(then)

    /** Runs a p2p call; a throw is logged and handled by [onError]. */
    private fun safely(onError: () -> Unit, body: () -> Unit) {
        try {
            body()
        } catch (e: Exception) {
            Log.w("HopWifiDirect", "p2p call: $e")
            // onError runs on the calling thread, right after the throw.
            onError()
        }
    }
}

private const val TAG = "HopWifiDirect"

/** Wi-Fi Direct is usable: API 29+ and the device declares the Wi-Fi Direct feature. */
fun Context.wifiDirectAvailable(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)

/** Closes [ch] on API 27+, where `Channel.close()` exists; failures are ignored. */
fun closeChannel(ch: WifiP2pManager.Channel) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) runCatching { ch.close() }
}

/** The first IPv4 address of the interface [name], or null when there is none or it cannot be read. */
internal fun interfaceIpv4(name: String?): Inet4Address? = runCatching {
    // A null name yields null without a lookup.
    if (name == null) return@runCatching null
    // getByName gives null for an unknown interface; a thrown SocketException is also turned into
    // null by runCatching.
    NetworkInterface.getByName(name)?.inetAddresses?.toList()
        ?.filterIsInstance<Inet4Address>()?.firstOrNull()
}.getOrNull()
