package app.hop.android.voice.wifi

import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import java.security.SecureRandom
import java.util.Random

/**
 * The Wi-Fi Direct layer in pure logic: names, credentials, validation rules and labels.
 */
object WifiDirectPlan {
    const val SUFFIX_LENGTH = 4

    /** Letters and digits without look-alikes (no I, O, l, o, 0, 1). */
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
    const val PASSPHRASE_LENGTH = 16

    const val DIRECT_PREFIX = "DIRECT-"

    const val SSID_PREFIX = "${DIRECT_PREFIX}HO-"

    const val BAND_AUTO = 0
    const val BAND_2GHZ = 1
    const val BAND_5GHZ = 2

    /**
     * Offered band order: 2.4 GHz first, then auto.
     */
    val BANDS = listOf(BAND_2GHZ, BAND_AUTO)

    fun bandLabel(band: Int): String = when (band) {
        BAND_2GHZ -> "2.4 GHz"
        BAND_5GHZ -> "5 GHz"
        BAND_AUTO -> "auto"
        else -> "band $band"
    }

    fun failureLabel(reason: Int): String = when (reason) {
        -1 -> "no permission / exception"
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED"
        WifiP2pManager.ERROR -> "ERROR"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "NO_SERVICE_REQUESTS"
        else -> "reason $reason"
    }

    /** Whether [ssid] names a group created by this app (case-sensitive prefix match). */
    fun isHopGroup(ssid: String?) =
        ssid != null && ssid.startsWith(SSID_PREFIX)

    /** Any "DIRECT-..." SSID, i.e. a Wi-Fi Direct group. */
    fun isWifiDirectSsid(ssid: String?) =
        ssid != null && ssid.startsWith(DIRECT_PREFIX)

    /**
     * Wi-Fi Direct needs API 29+ and the feature and comes before the hotspot; API 26-28 gets only
     * the hotspot, older gets nothing.
     */
    fun transports(sdk: Int, p2pFeature: Boolean): List<HostWifiTransport> = when {
        sdk >= Build.VERSION_CODES.Q && p2pFeature ->
            listOf(HostWifiTransport.WIFI_DIRECT, HostWifiTransport.LOCAL_ONLY_HOTSPOT)
        sdk >= Build.VERSION_CODES.O -> listOf(HostWifiTransport.LOCAL_ONLY_HOTSPOT)
        else -> emptyList()
    }

    /** The passphrase is kept out of [toString]. */
    data class Credentials(val ssid: String, val passphrase: String) {
        override fun toString() = "Credentials($ssid, …)"
    }

    /**
     * ALPHABET has 56 characters, so the 4-character suffix gives 56^4 = 9,834,496 names, e.g.
     * "DIRECT-HO-" plus 4 is 14 ASCII bytes; the passphrase has 16 characters.
     */
    fun newCredentials(random: Random = SecureRandom()): Credentials = Credentials(
        ssid = SSID_PREFIX + pick(random, SUFFIX_LENGTH),
        passphrase = pick(random, PASSPHRASE_LENGTH),
    )

    private fun pick(random: Random, n: Int): String =
        buildString(n) { repeat(n) { append(ALPHABET[random.nextInt(ALPHABET.length)]) } }

    /**
     * Network names are at most 32 bytes of UTF-8 (not 32 characters) and need two letters or
     * digits after "DIRECT-"; passphrases are 8-63 printable ASCII characters.
     */
    fun validNetworkName(name: String) =
        name.encodeToByteArray().size <= 32 && Regex("^DIRECT-[a-zA-Z0-9]{2}.*").matches(name)

    fun validPassphrase(p: String) =
        p.length in 8..63 && p.all { it.code in 0x20..0x7e }

    const val GROUP_WAIT_MS = 6_000L

    const val DEFAULT_OWNER_ADDRESS = "192.168.49.1"
}
