package app.hop.core.model

/** `SHA-256(signing public key)`. */
class NodeId(bytes: ByteArray) : FixedBytes(bytes, SIZE) {
    val isBroadcast: Boolean get() = this == BROADCAST

    /** First 8 hex digits, for short display. */
    fun short(): String = hex().substring(0, 8)

    override fun toString(): String = "NodeId(${short()})"

    /** First 8 bytes read big-endian as a Long. */
    fun tag(): Long {
        var value = 0L
        // Masking with 0xFF stops negative bytes sign-extending. Bytes 00…00 01 02 give 258; a
        // first byte of 0x80 or more gives a negative tag.
        for (i in 0 until 8) value = (value shl 8) or (this[i].toLong() and 0xFF)
        return value
    }

    /**
     * Safety-code fingerprint for manual verification: the first [FINGERPRINT_HEX] hex digits,
     * grouped in fours.
     */
    fun fingerprint(): String = hex().take(FINGERPRINT_HEX).chunked(4).joinToString(" ")

    companion object {
        const val SIZE = 32

        /** Hex digits in [fingerprint]; 20 hex digits = 80 bits of the 256-bit NodeId. */
        const val FINGERPRINT_HEX = 20

        val BROADCAST = NodeId(ByteArray(SIZE))

        fun fromSigningKey(signingPublicKey: ByteArray): NodeId {
            // Same length as KeyBundle.KEY_SIZE.
            require(signingPublicKey.size == 32) { "Ed25519 public key must be 32 bytes" }
            return NodeId(Sha256.digest(signingPublicKey))
        }

        fun fromHex(hex: String): NodeId = NodeId(hex.hexToBytes())
    }
}
