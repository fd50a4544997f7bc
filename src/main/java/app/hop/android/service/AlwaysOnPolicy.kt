package app.hop.android.service

import android.net.wifi.WifiManager

/** What the "always on" option holds besides the partial wake lock. */
object AlwaysOnPolicy {
    /**
     * The Wi-Fi lock mode that keeps the radio awake for the mesh: low latency from API 29,
     * high performance before it.
     */
    @Suppress("DEPRECATION")
    fun wifiLockMode(sdk: Int): Int? =
        if (sdk >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF
}
