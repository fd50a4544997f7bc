/*
 * Lets the join plan pass the SSID and a WPA2 or WPA3 passphrase using only strings.
 */
package app.hop.android.voice.wifi

interface SpecifierBuilder {
    fun setSsid(ssid: String)
    fun setWpa3Passphrase(passphrase: String)
    fun setWpa2Passphrase(passphrase: String)
}
