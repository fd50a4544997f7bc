/*
 * Asks Android's WifiManager for a LocalOnlyHotspot and reports the outcome to a caller-supplied
 * callback, either as a Started result (SSID, passphrase, local IPv4 addresses, soft AP details)
 * or as a Failed code. All framework callbacks run on the main-looper handler. onStarted reads the
 * credentials and configuration through API-level branches, then waitForAddresses polls the local
 * addresses until one appears that was not in newAddressAfter, which should be set before start
 * for that comparison to apply. The started flag sends later failures to onStoppedBySystem instead
 * of onResult. The stopped flag, set by stop(), silences further reports and closes reservations
 * that arrive late.
 */
package app.hop.android.voice.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address

/**
 * Starts Android's framework-managed LocalOnlyHotspot and reports its credentials and addresses.
 * Android owns the SSID/passphrase/addresses.
 */
class RoomHotspot(private val context: Context) {

    interface Result {
        /**
         * [securityType] is the soft AP security type chosen for this hotspot, or -1 when unknown;
         * [info] is the soft AP report for this hotspot.
         */
        class Started(
            val ssid: String,
            val passphrase: String,
            val addresses: List<Inet4Address>,
            val securityType: Int = -1,
            val info: Info? = null,
        ) : Result

        /**
         * reason is the framework's failure code, or -1 for failures this class detects itself: no
         * WifiManager, no permission, unreadable credentials, or a throwing request.
         */
        class Failed(val reason: Int) : Result
    }

    /** Details of the running hotspot's soft AP configuration. */
    class Info(
        val securityType: Int,
        val band: Int,
        val channels: String,
        val hidden: Boolean,
        val maxClients: Int,
    ) {
        /**
         * Empty channels, a visible SSID and a maxClients of 0 are all left out of the text.
         */
        override fun toString(): String =
            "security ${HotspotSecurity.softApLabel(securityType)}, " +
                "band ${HotspotSecurity.bandLabel(band)}" +
                (if (channels.isNotEmpty()) ", $channels" else "") +
                (if (hidden) ", hidden SSID" else "") +
                (if (maxClients > 0) ", max $maxClients" else "")
    }

    /**
     * Non-null while Android holds a hotspot for this instance; onStopped uses it to decide
     * whether a stop is worth reporting.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    /**
     * Set only after Started has been delivered; from then on onFailed goes to onStoppedBySystem
     * rather than onResult.
     */
    private var started = false
    /**
     * Only ever set to true, so a stopped instance reports nothing more.
     */
    private var stopped = false
    private val main = Handler(Looper.getMainLooper())

    /** Invoked on the main thread if the system later closes a started hotspot. */
    var onStoppedBySystem: ((reason: Int) -> Unit)? = null

    /** Addresses that existed before the request; the start waits for a new one to appear. */
    var newAddressAfter: Set<Inet4Address>? = null

    @Suppress("DEPRECATION")
    fun start(onResult: (Result) -> Unit) {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        if (wifi == null || !HotspotPermission.granted(context)) {
            onResult(Result.Failed(-1))
            return
        }
        try {
            wifi.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(newReservation: WifiManager.LocalOnlyHotspotReservation) {
                    // stop() ran before the framework answered, so the late reservation is
                    // released and nothing is reported.
                    if (stopped) {
                        runCatching { newReservation.close() }
                        return
                    }
                    reservation = newReservation
                    val (ssid, pass) = credentials(newReservation)
                    if (ssid == null || pass == null) {
                        onResult(Result.Failed(-1)) // unreadable credentials
                        return
                    }
                    val info = info(newReservation)
                    Log.i(TAG, "LocalOnlyHotspot started: $info")
                    // The reservation can return before the hotspot's addresses are published;
                    // wait for them before reporting the start.
                    waitForAddresses(ssid, pass, info, attempt = 0, onResult)
                }

                override fun onStopped() {
                    // close() of our own reservation also routes here; only report external stops.
                    val hadReservation = reservation != null
                    reservation = null
                    Log.w(TAG, "LocalOnlyHotspot stopped by Android (started=$started, ours=$stopped)")
                    // -2 marks an external stop of a live reservation; the stop caused by our own
                    // close() finds stopped already set and stays silent.
                    if (hadReservation && !stopped) onStoppedBySystem?.invoke(-2)
                }

                override fun onFailed(reason: Int) {
                    Log.w(TAG, "LocalOnlyHotspot failed: $reason (started=$started)")
                    if (started) {
                        reservation = null
                        if (!stopped) onStoppedBySystem?.invoke(reason)
                    } else {
                        onResult(Result.Failed(reason))
                    }
                }
            }, main)
        } catch (e: Exception) {
            Log.w(TAG, "startLocalOnlyHotspot: $e")
            onResult(Result.Failed(-1))
        }
    }

    /**
     * Reschedules itself on the main handler; the stopped check at the top ends the chain after
     * stop().
     */
    private fun waitForAddresses(
        ssid: String,
        pass: String,
        info: Info,
        attempt: Int,
        onResult: (Result) -> Unit,
    ) {
        if (stopped) return
        val addresses = LocalAddresses.ipv4()
        val beforeAddresses = newAddressAfter
        val exposed = addresses.isNotEmpty() &&
            (beforeAddresses == null || addresses.any { it !in beforeAddresses })
        // Attempt 0 runs at once, then up to 10 retries follow 300 ms apart, so Started arrives
        // within about 3 s even if no new address shows up, possibly with an empty list.
        if (exposed || attempt >= 10) {
            started = true
            onResult(Result.Started(ssid, pass, addresses, info.securityType, info))
            return
        }
        main.postDelayed({ waitForAddresses(ssid, pass, info, attempt + 1, onResult) }, 300L)
    }

    @Suppress("DEPRECATION")
    private fun credentials(r: WifiManager.LocalOnlyHotspotReservation): Pair<String?, String?> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val config = r.softApConfiguration
            val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // WifiSsid.toString() puts quotes around UTF-8 names, so they are stripped here.
                config.wifiSsid?.toString()?.trim('"')
            } else {
                config.ssid
            }
            ssid to config.passphrase
        } else {
            val config: WifiConfiguration? = r.wifiConfiguration
            // The legacy WifiConfiguration keeps SSID and key quoted; each value is null when
            // there is no config.
            config?.SSID?.trim('"') to config?.preSharedKey?.trim('"')
        }

    @Suppress("DEPRECATION")
    private fun info(r: WifiManager.LocalOnlyHotspotReservation): Info {
        // Before R only the hidden flag can be read; security and band stay -1 (unknown) and there
        // are no channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Info(-1, -1, "",
                r.wifiConfiguration?.hiddenSSID == true, 0)
        }
        val config = r.softApConfiguration
        var band = -1
        var channels = ""
        if (Build.VERSION.SDK_INT >= 36) {
            // If reading the channels throws, band stays -1 and channels stays empty.
            runCatching {
                // Maps each band bit to a channel; a channel of 0 is shown as auto.
                val map = config.channels
                var bands = 0
                // The band keys are ORed together: keys 1 and 2 give band 3, and an empty map
                // leaves band at -1.
                for (i in 0 until map.size()) bands = bands or map.keyAt(i)
                band = if (bands > 0) bands else -1
                val detail = (0 until map.size()).joinToString(", ") { i ->
                    HotspotSecurity.bandLabel(map.keyAt(i)) + ": " +
                        map.valueAt(i).let { if (it == 0) "auto" else it.toString() }
                }
                channels = detail
            }
        }
        // maxClients is always 0 here, so toString never shows it.
        return Info(config.securityType, band, channels, config.isHiddenSsid, 0)
    }

    fun stop() {
        // Set before close() so the onStopped callback that close() triggers is not taken for a
        // system stop, and so pending address polls exit.
        stopped = true
        runCatching { reservation?.close() }
        reservation = null
    }

    /**
     * True from onStarted until stop(), a system stop or a post-start failure clears the
     * reservation.
     */
    val active: Boolean get() = reservation != null

    private companion object {
        const val TAG = "HopVoiceHotspot"
    }
}
