package app.hop.android.voice.wifi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.net.Inet4Address

/**
 * The host's shared-Wi-Fi attempt: ONE transport per attempt, chosen by [WifiDirectPlan]. When the
 * plan puts Wi-Fi Direct first and the device runs Android 10+, a [RoomWifiDirect] group is formed;
 * otherwise, or when that group fails to form, a [RoomHotspot] (LocalOnlyHotspot) is started.
 */
class RoomHostWifi(context: Context, private val purpose: String = "room") {
    private val app = context.applicationContext
    private var direct: RoomWifiDirect? = null
    private var hotspot: RoomHotspot? = null
    private var stopped = false

    /**
     * Fires when the platform tears the shared AP/group down unprompted; never after a voluntary
     * [stop].
     */
    var onStoppedBySystem: ((Int) -> Unit)? = null
    val active: Boolean get() = direct?.active == true || hotspot?.active == true

    sealed interface Result {
        class Started(
            val ssid: String, val passphrase: String, val addresses: List<Inet4Address>,
            val ownAddress: Inet4Address?, val softApSecurity: Int,
            val transport: HostWifiTransport, val diag: VoiceWifiDiag.Host,
        ) : Result
        class Failed(val reason: Int, val steps: List<String>) : Result
    }

    /**
     * Forwarded to the [RoomHotspot] this instance runs. It's only consulted on the
     * [HostWifiTransport.LOCAL_ONLY_HOTSPOT] path: the first reported address not in this set is
     * taken as our own.
     */
    var newAddressAfter: Set<Inet4Address>? = null

    fun start(onResult: (Result) -> Unit) {
        val supported = app.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
        val first = WifiDirectPlan.transports(Build.VERSION.SDK_INT, supported).firstOrNull()
        // Both checks must pass. A null plan (no transports) also lands on the hotspot.
        if (first == HostWifiTransport.WIFI_DIRECT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startDirect(onResult)
        } else {
            // No P2P stack (or too old for Wi-Fi Direct): [WifiDirectPlan] already decided to skip it —
            // go straight to the hotspot rather than attempting a Wi-Fi Direct group that can't form.
            startHotspot(emptyList(), fallback = false, onResult)
        }
    }

    private fun startDirect(onResult: (Result) -> Unit) {
        // direct is set before start so a stop() during group formation can still reach it.
        val d = RoomWifiDirect(app).also { direct = it }
        d.start { result ->
            if (stopped) { d.stop(); return@start }
            when (result) {
                is RoomWifiDirect.Result.Started -> {
                    // Loss after this is a group torn down unprompted — same shared callback the
                    // hotspot path uses.
                    d.onStoppedBySystem = { r -> if (!stopped) onStoppedBySystem?.invoke(r) }
                    // The owner is excluded here because it is prepended below; otherwise it would
                    // be listed twice.
                    val others = LocalAddresses.ipv4().filter { it != result.owner }
                    onResult(
                        Result.Started(
                            ssid = result.ssid,
                            passphrase = result.passphrase,
                            // The owner is OUR address on the group, listed first.
                            addresses = listOf(result.owner) + others,
                            ownAddress = result.owner,
                            softApSecurity = HotspotSecurity.SOFTAP_WPA2_PSK,
                            transport = HostWifiTransport.WIFI_DIRECT,
                            diag = VoiceWifiDiag.Host(
                                ssid = result.ssid,
                                softApSecurity = HotspotSecurity.SOFTAP_WPA2_PSK,
                                announced = null,
                                band = -1, channels = "", hidden = false,
                                startedAtMs = System.currentTimeMillis(),
                                transport = HostWifiTransport.WIFI_DIRECT,
                                purpose = purpose,
                                steps = result.steps,
                                // The group's own band and frequency.
                                requestedBand = result.band, frequencyMhz = result.frequencyMhz,
                                ownerAddress = result.owner.hostAddress,
                                iface = result.iface,
                            ),
                        ),
                    )
                }
                is RoomWifiDirect.Result.Failed -> {
                    // Log the reason, then fall back to LocalOnlyHotspot so the room still works.
                    Log.w("HopWifiDirect", "Wi‑Fi Direct group failed (${WifiDirectPlan.failureLabel(result.reason)}): LocalOnlyHotspot")
                    // The failed group is stopped and dropped before the hotspot starts. That way
                    // active and stop() only ever see the one live transport.
                    d.stop(); direct = null
                    // The Wi-Fi Direct steps are carried over, so a later Failed or Started diag
                    // shows both attempts.
                    startHotspot(result.steps + "→ LocalOnlyHotspot", fallback = true, onResult)
                }
            }
        }
    }

    /**
     * Starts a [HostWifiTransport.LOCAL_ONLY_HOTSPOT]; [steps] are the attempts made before it and
     * [fallback] tells whether it replaces a failed Wi-Fi Direct group.
     */
    private fun startHotspot(steps: List<String>, fallback: Boolean, onResult: (Result) -> Unit) {
        val h = RoomHotspot(app).also { it.newAddressAfter = newAddressAfter; hotspot = it }
        h.start { result ->
            if (stopped) { h.stop(); return@start }
            when (result) {
                is RoomHotspot.Result.Started -> {
                    h.onStoppedBySystem = { r -> if (!stopped) onStoppedBySystem?.invoke(r) }
                    // The first reported address not in newAddressAfter is taken as our own. When
                    // the set is null, the first address wins. When every address is in the set,
                    // own is null and the list keeps the hotspot's order.
                    val before = newAddressAfter.orEmpty()
                    val own = result.addresses.firstOrNull { it !in before }
                    val wifi = result.info
                    onResult(Result.Started(result.ssid, result.passphrase,
                        listOfNotNull(own) + result.addresses.filter { it != own },
                        own, result.securityType, HostWifiTransport.LOCAL_ONLY_HOTSPOT, VoiceWifiDiag.Host(
                            ssid = result.ssid, softApSecurity = result.securityType, announced = null,
                            band = wifi?.band ?: -1, channels = wifi?.channels ?: "",
                            hidden = wifi?.hidden == true, startedAtMs = System.currentTimeMillis(),
                            transport = HostWifiTransport.LOCAL_ONLY_HOTSPOT, fallback = fallback, purpose = purpose,
                            steps = steps,
                            ownerAddress = own?.hostAddress)))
                }
                is RoomHotspot.Result.Failed ->
                    onResult(Result.Failed(result.reason, steps + "LocalOnlyHotspot → failed ${result.reason}"))
            }
        }
    }

    /**
     * stopped is set first, so late start results and system-stop callbacks are discarded.
     */
    fun stop() { stopped = true; direct?.stop(); direct = null; hotspot?.stop(); hotspot = null }
}
