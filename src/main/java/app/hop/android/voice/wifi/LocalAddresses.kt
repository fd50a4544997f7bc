/*
 * Queries local network state: private IPv4 addresses, whether any network uses Wi-Fi, whether
 * Wi-Fi is on, and the current SSID. ipv4 and currentSsid catch exceptions and return an empty
 * list or null instead.
 */
package app.hop.android.voice.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object LocalAddresses {
    /**
     * Entries are matched as name prefixes, so "p2p" also excludes interfaces like p2p-wlan0-0.
     */
    private val SKIP = listOf(
        "rmnet",
        "ccmni",
        "dummy",
        "tun",
        "ppp",
        "p2p",
        "ip6tnl",
        "sit",
        "v4-",
        "clat",
        "radio",
        "seth",
        "pdp",
        "bt-pan",
        "aware",
        "nan",
    )

    /**
     * Only up, non-loopback interfaces are scanned, and only site-local addresses (10/8,
     * 172.16/12, 192.168/16) are kept, with duplicates removed. An interface whose state can't be
     * read counts as down.
     */
    fun ipv4(): List<Inet4Address> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { ni ->
                runCatching { ni.isUp && !ni.isLoopback }.getOrDefault(false) &&
                    SKIP.none { p -> ni.name.startsWith(p) }
            }
            .flatMap { Collections.list(it.inetAddresses).filterIsInstance<Inet4Address>() }
            .filter(Inet4Address::isSiteLocalAddress)
            .distinct()
    }.getOrElse { emptyList() }

    fun onWifi(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // Returns true if any network, not only the default one, has Wi-Fi transport.
        return cm.allNetworks.any { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    fun wifiEnabled(context: Context): Boolean {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
        return wm?.isWifiEnabled == true
    }

    fun currentSsid(context: Context): String? = runCatching {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
        // The SSID comes wrapped in quotes. The "<unknown ssid>" placeholder and blank values
        // become null.
        val raw = wm?.connectionInfo?.ssid?.trim('"')
        if (raw.isNullOrBlank() || raw == "<unknown ssid>") null else raw
    }.getOrNull()
}
