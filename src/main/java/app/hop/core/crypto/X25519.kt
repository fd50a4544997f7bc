package app.hop.core.crypto

/**
 * RFC 7748 X25519 over 32-byte little-endian scalars and u-coordinates, delegating
 * to the platform implementation. A zero result (a small-order peer point) can be
 * detected with [isZero].
 */
object X25519 {
    const val SIZE = 32

    /**
     * Base point u = 9, little-endian: byte 0 holds 9 and the rest are zero.
     */
    private val BASE = ByteArray(32).also { it[0] = 9 }

    /** shared = scalar · u. */
    fun scalarMult(scalar: ByteArray, u: ByteArray): ByteArray {
        // This check also covers publicKey, which passes through here.
        require(scalar.size == 32 && u.size == 32) { "X25519 inputs must be 32 bytes" }
        return platformX25519(scalar, u)
    }

    /** Public key for a clamped-or-unclamped 32-byte scalar. */
    fun publicKey(scalar: ByteArray): ByteArray = scalarMult(scalar, BASE)

    /** True if every byte is zero. Constant time: OR-accumulate all bytes, no
     * early exit. */
    fun isZero(b: ByteArray): Boolean {
        var acc = 0
        // Any nonzero byte leaves bits set in acc, and no branch depends on byte values.
        for (byte in b) acc = acc or byte.toInt()
        return acc == 0
    }
}
