/*
 * Adapts the platform WifiNetworkSpecifier.Builder to the SpecifierBuilder interface. SSID and
 * WPA2 or WPA3 passphrase calls pass through unchanged, and the configured builder stays exposed
 * as a public field.
 */
package app.hop.android.voice.wifi

import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.Q)
internal class AndroidSpecifierBuilder : SpecifierBuilder {
    val builder = WifiNetworkSpecifier.Builder()

    override fun setSsid(ssid: String) {
        builder.setSsid(ssid)
    }

    override fun setWpa2Passphrase(passphrase: String) {
        builder.setWpa2Passphrase(passphrase)
    }

    override fun setWpa3Passphrase(passphrase: String) {
        builder.setWpa3Passphrase(passphrase)
    }
}
