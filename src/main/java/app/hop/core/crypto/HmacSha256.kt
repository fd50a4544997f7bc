/*
 * Computes HMAC over SHA-256 by hashing the key-ipad block with the message, then hashing the
 * key-opad block with that inner digest.
 */
package app.hop.core.crypto

import app.hop.core.model.Sha256

/**
 * HMAC-SHA-256 (RFC 2104), in pure Kotlin.
 */
internal object HmacSha256 {
    const val SIZE = 32
    const val BLOCK = 64

    fun mac(key: ByteArray, message: ByteArray): ByteArray {
        // Keys over 64 bytes are first hashed down to 32; shorter keys are zero-padded to 64
        // below.
        val k = if (key.size > BLOCK) Sha256.digest(key) else key
        val inner = ByteArray(BLOCK + message.size)
        val outer = ByteArray(BLOCK + SIZE)
        for (i in 0 until BLOCK) {
            val b = if (i < k.size) k[i] else 0
            inner[i] = (b.toInt() xor 0x36).toByte()
            outer[i] = (b.toInt() xor 0x5c).toByte()
        }
        message.copyInto(inner, destinationOffset = BLOCK)
        Sha256.digest(inner).copyInto(outer, destinationOffset = BLOCK)
        inner.fill(0)
        // Only the hashed copy is wiped; the caller's key array is left untouched.
        if (k !== key) k.fill(0)
        return Sha256.digest(outer).also { outer.fill(0) }
    }
}
