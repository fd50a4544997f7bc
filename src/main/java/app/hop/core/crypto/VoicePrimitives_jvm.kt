package app.hop.core.crypto

/** RFC 7748 X25519, computed with Bouncy Castle. */
fun platformX25519(scalar: ByteArray, u: ByteArray): ByteArray {
    // The result is written into this 32-byte buffer; both inputs are read from offset 0.
    val out = ByteArray(32)
    org.bouncycastle.math.ec.rfc7748.X25519.scalarMult(scalar, 0, u, 0, out, 0)
    return out
}
