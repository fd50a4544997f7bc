package app.hop.core.model

/** Source of cryptographic randomness for protocol keys and nonces. */
interface RandomSource {
    /**
     * Used for keys and nonces, so the returned bytes must be unpredictable.
     */
    fun nextBytes(size: Int): ByteArray
}
