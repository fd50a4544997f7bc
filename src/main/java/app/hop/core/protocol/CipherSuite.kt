package app.hop.core.protocol

/** The supported cipher suites, identified by their wire code. */
enum class CipherSuite(val code: Int) {
    /**
     * The wire code is fixed; renumbering breaks compatibility with peers.
     */
    HPKE_X25519_SHA256_CHACHA20POLY1305(1);

    companion object {
        /**
         * An unknown code gives null, leaving the rejection to the caller.
         */
        fun fromCode(code: Int): CipherSuite? = entries.firstOrNull { it.code == code }
    }
}
