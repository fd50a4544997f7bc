/*
 * Compares two byte arrays by scanning every byte instead of stopping at the first mismatch.
 */
@file:JvmName("CryptoProviderKt")

package app.hop.core.crypto

/** Constant-time equality for MAC/tag comparison. */
internal fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
    if (a.size != b.size) return false
    var diff = 0
    // Each XOR is nonzero only where bytes differ, and OR keeps any set bit, so diff stays zero
    // only on a full match.
    for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
    return diff == 0
}
