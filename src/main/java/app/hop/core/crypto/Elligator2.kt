package app.hop.core.crypto

/**
 * Elligator 2 for Curve25519.
 *
 * Thin: all the field arithmetic lives in [Curve25519.elligator2].
 */
internal object Elligator2 {

    /**
     * Map a 32-byte little-endian field element `r` to a 32-byte Curve25519
     * Montgomery `u` coordinate. See [Curve25519.elligator2] for the
     * algorithm.
     */
    fun mapToCurve(r: ByteArray): ByteArray = Curve25519.elligator2(r)
}
