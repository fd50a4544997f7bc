package app.hop.android.real

/**
 * Adresa peera: hostitel nebo IP plus port.
 */
data class PeerAddress(val host: String, val port: Int) {
    /** Textový tvar `host:port`; hostitel s dvojtečkou (IPv6) se píše
     *  v hranatých závorkách. */
    override fun toString(): String = if (host.contains(':')) "[$host]:$port" else "$host:$port"

    /**
     * Going through toString brackets a host that contains a colon. For example, of("::1", 80)
     * becomes "[::1]:80" and parses back.
     */
    companion object {
        /** Sestaví adresu a ověří ji přes [parse]; neplatná dává `null`. */
        fun of(host: String, port: Int): PeerAddress? =
            parse(PeerAddress(host.trim(), port).toString())

        /**
         * Rozebere `host:port`, případně IPv6 v hranatých závorkách. Vstup bez
         * portu je neplatný; port musí být v rozsahu 1–65535.
         */
        fun parse(text: String?): PeerAddress? {
            val value = text?.trim().orEmpty()
            if (value.isEmpty() || value.any(Char::isWhitespace)) return null
            val host: String
            val portText: String
            if (value.startsWith('[')) {
                val end = value.indexOf(']')
                if (end < 0) return null
                // "]" must be followed directly by ":". "[::1]" without a port and "[::1]x80" both
                // give null.
                if (value.getOrNull(end + 1) != ':') return null
                host = value.substring(1, end)
                portText = value.substring(end + 2)
            } else {
                val split = value.lastIndexOf(':')
                // An unbracketed colon must be unique and not first. "::1:80" and ":80" give null.
                if (split <= 0 || value.indexOf(':') != split) return null
                host = value.substring(0, split)
                portText = value.substring(split + 1)
            }
            val port = portText.toIntOrNull()
            // "host:0", "[]:80" and hosts longer than 253 characters give null.
            if (port == null || port !in 1..65535 || host.isBlank() ||
                host.length > 253
            ) return null
            return PeerAddress(host, port)
        }
    }
}
