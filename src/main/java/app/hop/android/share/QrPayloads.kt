package app.hop.android.share

/**
 * QR payload builders. The SSID and password are user-typed strings that can contain
 * the characters the Wi-Fi QR grammar treats as structure — `\ ; , : "` — so they are escaped.
 */
object QrPayloads {

    /**
     * Build a Wi-Fi QR payload.
     *
     * Format:
     *   `WIFI:T:<security>;S:<ssid>;P:<password>;;`
     *
     * [securityType] follows `WifiNetworkSuggestion.getSecurityType()`:
     *   - `0` (open) or null/empty [password]   -> nopass
     *   - `3` (WPA3/SAE) + non-empty [password] -> SAE
     *   - anything else + non-empty [password]  -> WPA
     */
    fun wifi(ssid: String, password: String?, securityType: Int = -1): String {
        // Checked first, so a null or empty password gives nopass even when securityType is 3 or
        // another secured type.
        val t = when {
            password.isNullOrEmpty()  -> "nopass"
            securityType == 0          -> "nopass"
            securityType == 3          -> "SAE"
            else                       -> "WPA"
        }
        return buildString {
            append("WIFI:T:").append(t).append(';')
            append("S:").append(escape(ssid)).append(';')
            // t differs from nopass only when password is non-null and non-empty, so the !! here
            // cannot throw.
            if (t != "nopass") append("P:").append(escape(password!!)).append(';')
            append(';')  // closing terminator
        }
    }

    /** Escape Wi-Fi QR structural chars with a backslash. */
    fun escape(v: String): String = buildString(v.length + 4) {
        for (c in v) {
            // Backslash is escaped too, so a literal one isn't read as an escape; "a;b\c" becomes
            // "a\;b\\c".
            if (c == '\\' || c == ';' || c == ',' || c == ':' || c == '"') append('\\')
            append(c)
        }
    }

    /** `http://host:port/` with IPv6 host wrapped in `[]`. */
    fun url(host: String, port: Int): String =
        if (host.contains(':')) "http://[$host]:$port/" else "http://$host:$port/"
}
