package app.hop.core.crypto

/**
 * HKDF (RFC 5869) over SHA-256.
 */
object Hkdf {

    /** HKDF-Extract with SHA-256. An empty [salt] is treated as [HASH_LEN] zeros. */
    fun extract(salt: ByteArray, ikm: ByteArray): ByteArray =
        HmacSha256.mac(if (salt.isEmpty()) ByteArray(HASH_LEN) else salt, ikm)

    /** HKDF-Expand with SHA-256. [length] must be `<= 255 * HASH_LEN`. */
    fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The counter is a single byte (1..255), hence the cap. A length of 0 is rejected.
        require(length in 1..255 * HASH_LEN) { "HKDF output length out of range" }
        val out = ByteArray(length)
        var previous = ByteArray(0)
        var produced = 0
        var counter = 1
        while (produced < length) {
            // T(i) = HMAC(PRK, T(i-1) || info || i), with T(0) empty. For example, length 42 takes
            // 32 bytes of T(1) and then 10 of T(2).
            val block = previous + info + byteArrayOf(counter.toByte())
            previous.fill(0)
            previous = HmacSha256.mac(prk, block)
            block.fill(0)
            val take = minOf(previous.size, length - produced)
            previous.copyInto(out, destinationOffset = produced, endIndex = take)
            produced += take
            counter++
        }
        previous.fill(0)
        return out
    }

    /** One-shot: Extract then Expand. */
    fun derive(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk = extract(salt, ikm)
        val okm = expand(prk, info, length)
        prk.fill(0)
        return okm
    }

    const val HASH_LEN = HmacSha256.SIZE
}
