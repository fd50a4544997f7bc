package app.hop.android.voice.wifi

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface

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
