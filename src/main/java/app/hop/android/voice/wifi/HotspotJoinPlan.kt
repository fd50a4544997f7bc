/*
 * Builds the ordered list of join methods for a host from its security code, SAE support, SSID and
 * P2P permission. It also applies a chosen security to a SpecifierBuilder. The timeout constants
 * are the defaults HotspotJoinAttempts uses when walking such a list.
 */
package app.hop.android.voice.wifi

object HotspotJoinPlan {
    const val REQUEST_TIMEOUT_MS = 60_000L
    const val RETRY_PAUSE_MS = 800L
    const val TIMEOUT_SLACK_MS = 1_500L

    // security codes: 0 = WPA2, 1 = WPA3-SAE, 2 = WPA3-transition, null = unknown.
    fun attempts(security: Int?, saeSupported: Boolean): List<SpecifierSecurity> = when {
        // WPA3 host: try SAE twice.
        security == 1 -> listOf(SpecifierSecurity.WPA3, SpecifierSecurity.WPA3)
        // Transition host: prefer SAE, then WPA2.
        security == 2 ->
            if (saeSupported) listOf(SpecifierSecurity.WPA3, SpecifierSecurity.WPA2)
            else listOf(SpecifierSecurity.WPA2, SpecifierSecurity.WPA2)
        // WPA2 host: two WPA2 passes.
        security == 0 ->
            listOf(SpecifierSecurity.WPA2, SpecifierSecurity.WPA2)
        // Unknown: WPA2, then WPA3 if we can configure SAE.
        saeSupported -> listOf(SpecifierSecurity.WPA2, SpecifierSecurity.WPA3)
        else -> listOf(SpecifierSecurity.WPA2, SpecifierSecurity.WPA2)
    }

    fun methods(
        security: Int?,
        ssid: String,
        saeSupported: Boolean,
        p2pAllowed: Boolean,
    ): List<JoinMethod> {
        val wifiDirectSsid = WifiDirectPlan.isWifiDirectSsid(ssid)
        // A Wi-Fi Direct SSID with unknown security is treated as WPA2. It gets two WPA2 passes
        // instead of the unknown-host plan, whatever the SAE support.
        val effectiveSecurity = if (wifiDirectSsid && security == null) {
            0
        } else {
            security
        }
        val specifiers = attempts(effectiveSecurity, saeSupported).map(JoinMethod::Specifier)
        // P2p is appended last, and only for Wi-Fi Direct SSIDs when allowed. For example, such an
        // SSID with null security and p2pAllowed gives [WPA2, WPA2, P2P-connect].
        if (!wifiDirectSsid || !p2pAllowed) return specifiers
        return specifiers + JoinMethod.P2p
    }

    fun configure(
        b: SpecifierBuilder,
        ssid: String,
        passphrase: String,
        security: SpecifierSecurity,
    ) {
        b.setSsid(ssid)
        when (security) {
            SpecifierSecurity.WPA2 -> b.setWpa2Passphrase(passphrase)
            SpecifierSecurity.WPA3 -> b.setWpa3Passphrase(passphrase)
        }
    }
}
