/*
 * Enumerates the two ways a host shares Wi‑Fi, each with a display label.
 */
package app.hop.android.voice.wifi

enum class HostWifiTransport {
    WIFI_DIRECT,
    LOCAL_ONLY_HOTSPOT;

    val label: String
        get() = when (this) {
            WIFI_DIRECT -> "Wi‑Fi Direct group"
            LOCAL_ONLY_HOTSPOT -> "LocalOnlyHotspot"
        }
}
