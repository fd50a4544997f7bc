/*
 * Translates SoftAp security types into the join security codes HotspotJoinPlan takes. It also
 * formats security codes, SoftAp types, band masks and frequencies as display strings.
 */
package app.hop.android.voice.wifi

object HotspotSecurity {
    // SoftApConfiguration security types.
    const val SOFTAP_OPEN = 0
    const val SOFTAP_WPA2_PSK = 1
    const val SOFTAP_WPA3_SAE_TRANSITION = 2
    const val SOFTAP_WPA3_SAE = 3
    const val SOFTAP_WPA3_OWE_TRANSITION = 4
    const val SOFTAP_WPA3_OWE = 5

    /** Maps a SoftAp security type to a join security code (0 WPA2, 1 WPA3-SAE, 2 WPA3-transition). */
    fun fromSoftAp(type: Int): Int? = when (type) {
        // Open and OWE types return null, so HotspotJoinPlan treats such hosts as unknown
        // security.
        SOFTAP_WPA3_SAE -> 1
        SOFTAP_WPA2_PSK -> 0
        SOFTAP_WPA3_SAE_TRANSITION -> 2
        else -> null // other types: security unknown
    }

    fun label(security: Int?): String = when (security) {
        0 -> "WPA2"
        1 -> "WPA3-SAE"
        2 -> "WPA3-transition"
        null -> "unknown"
        else -> "unknown($security)"
    }

    /** Label for a SoftApInfo security type. */
    fun softApLabel(type: Int): String = when (type) {
        HotspotSecurity.SOFTAP_OPEN -> "OPEN"
        HotspotSecurity.SOFTAP_WPA2_PSK -> "WPA2_PSK"
        HotspotSecurity.SOFTAP_WPA3_SAE_TRANSITION -> "WPA3_SAE_TRANSITION"
        HotspotSecurity.SOFTAP_WPA3_SAE -> "WPA3_SAE"
        HotspotSecurity.SOFTAP_WPA3_OWE_TRANSITION -> "OWE_TRANSITION"
        HotspotSecurity.SOFTAP_WPA3_OWE -> "OWE"
        -1 -> "n/a (Android < 11)"
        else -> "type $type"
    }

    /** Human band from a SoftAp band bitmask (1 = 2.4, 2 = 5, 4 = 6, 8 = 60 GHz). */
    fun bandLabel(band: Int): String {
        // Zero or negative masks print n/a. Otherwise each listed bit adds its band, so 3 gives
        // "2.4+5 GHz" and 6 gives "5+6 GHz". A mask with only unlisted bits, such as 16, yields
        // just " GHz".
        if (band <= 0) return "n/a"
        return listOfNotNull(
            "2.4".takeIf { (band and 1) != 0 },
            "5".takeIf { (band and 2) != 0 },
            "6".takeIf { (band and 4) != 0 },
            "60".takeIf { (band and 8) != 0 },
        ).joinToString("+") + " GHz"
    }

    /**
     * Ranges are inclusive and checked in order. Frequencies in the gaps, such as 5910 MHz, map to
     * "?".
     */
    fun frequencyBand(mhz: Int): String = when (mhz) {
        in 2400..2500 -> "2.4 GHz"
        in 4900..5900 -> "5 GHz"
        in 5925..7125 -> "6 GHz"
        in 57000..71000 -> "60 GHz"
        else -> "?"
    }
}
