package app.hop.android.voice.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.hop.android.voice.net.SocketBinder
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket

/**
 * Join a Wi-Fi network as an ordinary CLIENT (Android 10 / API 29+).
 *
 * The network is requested with a Wi-Fi specifier; [HotspotJoinPlan] fills it in from the SSID,
 * the passphrase and the [SpecifierSecurity].
 */
class RoomWifiJoin(private val context: Context) {

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Whether the device supports WPA3-SAE (API 29+); false when this cannot be determined. */
    val saeSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            runCatching { context.applicationContext.getSystemService(WifiManager::class.java)?.isWpa3SaeSupported == true }.getOrDefault(false)

    /** Label of the supported bands: bit 1 = 2.4 GHz, 2 = 5 GHz, 4 = 6 GHz; "?" without a WifiManager. */
    fun bands(): String {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: return "?"
        // 2.4 GHz is always assumed present, so bit 1 is set unconditionally; 5 GHz without 6 GHz
        // gives 3.
        var bits = 1
        if (runCatching { wm.is5GHzBandSupported }.getOrDefault(false)) bits = bits or 2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            runCatching { wm.is6GHzBandSupported }.getOrDefault(false)
        ) bits = bits or 4
        return HotspotSecurity.bandLabel(bits)
    }

    /**
     * `onUnavailable(unsupported)` - `true` when the request could not be made at all (API below 29
     * or building/sending the request threw); `false` when the platform reported the network
     * unavailable.
     */
    fun request(
        ssid: String,
        passphrase: String,
        security: SpecifierSecurity,
        timeoutMs: Int,
        onAvailable: (Network) -> Unit,
        onUnavailable: (unsupported: Boolean) -> Unit,
        onLost: () -> Unit,
        onLink: (String) -> Unit = {},
    ) {
        // Drops any earlier request first, so at most one callback is registered and only the
        // newest one reports.
        release()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return onUnavailable(true)
        val cb = object : ConnectivityManager.NetworkCallback() {
            private var described = false
            // Identity check against the field: once release() or a newer request replaces
            // callback, late events from this one are ignored.
            private fun current() = callback === this
            override fun onAvailable(n: Network) {
                if (!current()) return
                this@RoomWifiJoin.network = n
                onAvailable(n)
            }

            override fun onUnavailable() {
                if (!current()) return
                network = null
                // Clearing callback stops later events from this request and makes release() skip
                // unregistering it.
                callback = null
                onUnavailable(false)
            }

            override fun onLost(n: Network) {
                // Only the held network counts, so losing some other network does not clear the
                // current one.
                if (!current() || this@RoomWifiJoin.network != n) return
                this@RoomWifiJoin.network = null
                onLost()
            }

            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
                // The link line is reported once per request, at the first capabilities update
                // that carries a WifiInfo.
                if (!current() || described) return
                linkInfo(caps)?.let { described = true; onLink(it) }
            }
        }
        try {
            val builder = AndroidSpecifierBuilder()
            HotspotJoinPlan.configure(builder, ssid, passphrase, security)
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(builder.builder.build())
                .build()
            // Set before requestNetwork so current() is already true when the first event arrives;
            // the catch block resets it.
            callback = cb
            // Gives up after timeoutMs if no matching network is found.
            cm.requestNetwork(request, cb, Handler(Looper.getMainLooper()), timeoutMs)
        } catch (e: Exception) {
            Log.w(TAG, "requestNetwork ($security): $e")
            callback = null
            onUnavailable(true)
        }
    }

    /** One-line description of the joined link: band, frequency, security, PHY speed. */
    private fun linkInfo(caps: NetworkCapabilities): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val wifi = caps.transportInfo as? WifiInfo ?: return null
        // Holds the frequency in MHz, not a channel number.
        val frequencyMhz = wifi.frequency
        // currentSecurityType exists only from API 31; older devices report "n/a".
        val sec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) when (wifi.currentSecurityType) {
            WifiInfo.SECURITY_TYPE_SAE -> "WPA3-SAE"
            WifiInfo.SECURITY_TYPE_PSK -> "WPA2-PSK"
            WifiInfo.SECURITY_TYPE_OPEN -> "open"
            WifiInfo.SECURITY_TYPE_UNKNOWN -> "unknown"
            else -> "type ${wifi.currentSecurityType}"
        } else "n/a"
        return "${HotspotSecurity.frequencyBand(frequencyMhz)} $frequencyMhz MHz, $sec, ${wifi.linkSpeed} Mb/s"
    }

    /** The joined network, or null while none is available. */
    @Volatile
    var network: Network? = null
        private set

    /** The owner's IP in the joined network: the first default IPv4 gateway, otherwise dhcpServerAddress. */
    fun gateway(): InetAddress? {
        val n = network ?: return null
        val props = cm.getLinkProperties(n) ?: return null
        // A default IPv4 route's gateway wins; the DHCP server address is used only as a fallback
        // on API 30+.
        props.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.let { return it }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) props.dhcpServerAddress else null
    }

    /** Socket binder for [network]; [SocketBinder.DEFAULT] when no network is joined. */
    fun binder(): SocketBinder {
        // Captures the network at call time; a binder made earlier keeps using that network after
        // it changes.
        val n = network ?: return SocketBinder.DEFAULT
        return object : SocketBinder {
            /**
             * Sockets from the network's factory go over the joined Wi-Fi even when another
             * network is the default.
             */
            override fun tcp(): Socket = n.socketFactory.createSocket()
            override fun bindUdp(socket: DatagramSocket) = n.bindSocket(socket)
        }
    }

    fun release() {
        val cb = callback
        callback = null
        network = null
        // Failures are ignored, including when the callback is no longer registered.
        if (cb != null) runCatching { cm.unregisterNetworkCallback(cb) }
    }

    private companion object {
        const val TAG = "HopVoiceWifi"
    }
}
