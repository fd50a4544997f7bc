package app.hop.core.crypto

/**
 * X25519 public-key validation: catches bad inputs before any key agreement runs.
 * Rejected: wrong lengths, non-canonical (mod p) encodings, and the listed
 * small-order u-coordinates.
 */
object X25519Keys {
    const val KEY_SIZE = 32

    /** True iff [key] is a 32-byte canonical X25519 public value that is not one of
     * the listed small-order values. Accepting only canonical public keys avoids two
     * encodings of the same u-coordinate. */
    fun isValidPublicKey(key: ByteArray): Boolean {
        // Length first so isCanonical can index bytes 0 through 31.
        if (key.size != KEY_SIZE) return false
        if (!isCanonical(key)) return false
        // Exact byte match is enough, since non-canonical aliases were already rejected above.
        return smallOrder.none { it.contentEquals(key) }
    }

    /** Low-order Curve25519 u-coordinates. */
    private val smallOrder: List<ByteArray> = listOf(
        ByteArray(32), // 0
        ByteArray(32).apply { this[0] = 1 }, // 1
        hex("e0eb7a7c3b41b8ae1656e3faf19fc46ada098deb9c32b1fd866205165f49b800"),
        hex("5f9c95bca3508c24b1d0b1559c83ef5b04445cc4581c8e86d8224eddd09f1157"),
        hex("ecffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff7f"),
    )

    /** High bit of byte 31 cleared and the little-endian value below p means no
     * mod-p aliasing; p = 2^255 - 19. */
    private fun isCanonical(key: ByteArray): Boolean {
        val high = key[31].toInt() and 0xFF
        // Bit 255 set is rejected outright rather than masked off.
        if (high > 0x7F) return false
        // Below 0x7F the value is under 2^255 - 2^248, well below p.
        if (high < 0x7F) return true
        // byte == 0x7F: non-canonical only if bytes 1..30 are all 0xFF and the
        // low byte is at least 0xED (value >= p).
        for (i in 30 downTo 1) if ((key[i].toInt() and 0xFF) != 0xFF) return true
        // Example: low byte 0xEC with bytes 1..30 all 0xFF and byte 31 0x7F is p - 1 and passes;
        // low byte 0xED is p and fails.
        return (key[0].toInt() and 0xFF) < 0xED
    }

    /**
     * Used only for the fixed constants; expects an even-length hex string.
     */
    private fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
