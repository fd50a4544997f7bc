/*
 * Implements Galois/Counter Mode authenticated encryption around a caller-supplied block function.
 * seal builds one counter buffer, encrypts it in a single call, XORs its payload part into the
 * ciphertext, and masks the GHASH result with its first block to form a 16-byte tag. open
 * recomputes that tag over the received ciphertext, compares it with no early exit, and only then
 * decrypts. GHASH absorbs the AAD, then the ciphertext, then the bit lengths, multiplying by the
 * subkey after each block. The subkey and the destroyed flag are the shared state; destroy may run
 * during seal or open, which both recheck the flag.
 */
package app.hop.core.crypto

/**
 * Galois/Counter Mode (NIST SP 800-38D) in pure Kotlin, on top of a block
 * cipher supplied as [encryptBlocks].
 *
 * The GHASH field arithmetic (multiplication in GF(2^128)) is bit-at-a-time
 * branchless bitwise ops with no timing dependency on the secret subkey `H`.
 */
internal class GcmMode(private val encryptBlocks: (ByteArray) -> ByteArray) {

    /** GHASH subkey `H = AES_K(0^128)`, precomputed at construction. */
    private var hHi: Long
    /**
     * The subkey is split into big-endian halves: hHi holds bytes 0 to 7 and hLo bytes 8 to 15,
     * matching how absorb packs data blocks.
     */
    private var hLo: Long

    /**
     * Volatile so that a destroy on one thread is seen by seal and open running on another thread,
     * which check it both before and after their work.
     */
    @Volatile
    private var destroyed = false

    /**
     * H is the block function applied to sixteen zero bytes; the temporary array is wiped once it
     * has been split.
     */
    init {
        val h = encryptBlocks(ByteArray(BLOCK))
        hHi = h.be64(0)
        hLo = h.be64(8)
        h.fill(0)
    }

    /** Best-effort key destruction. */
    fun destroy() {
        // A call already running may read either the old or the zeroed subkey; seal and open
        // recheck the flag afterwards so that such a result is not released.
        destroyed = true
        hHi = 0L
        hLo = 0L
    }

    /**
     * Encrypts and authenticates in one pass.
     */
    fun seal(
        nonce: ByteArray,
        aad: ByteArray,
        aadOffset: Int,
        aadLength: Int,
        input: ByteArray,
        inputOffset: Int,
        inputLength: Int,
        output: ByteArray,
        outputOffset: Int,
    ) {
        check(!destroyed) { "AES-GCM key destroyed" }
        checkArgs(nonce, aad, aadOffset, aadLength, input, inputOffset, inputLength)
        // Output receives the ciphertext followed by the tag, so it needs inputLength + 16 bytes
        // starting at outputOffset.
        require(outputOffset >= 0 && outputOffset + inputLength + TAG <= output.size) { "output too small" }
        val keystream = keystream(nonce, inputLength)
        for (i in 0 until inputLength) {
            // The payload keystream starts after the first block, which is kept for masking the
            // tag.
            output[outputOffset + i] = (input[inputOffset + i].toInt() xor keystream[BLOCK + i].toInt()).toByte()
        }
        // GHASH runs over the ciphertext just written into output, not over the plaintext.
        val s = ghash(aad, aadOffset, aadLength, output, outputOffset, inputLength)
        for (i in 0 until TAG) {
            output[outputOffset + inputLength + i] = (s[i].toInt() xor keystream[i].toInt()).toByte()
        }
        keystream.fill(0)
        // If destroy ran meanwhile, the ciphertext and tag already written are wiped before
        // throwing.
        if (destroyed) {
            output.fill(0, outputOffset, outputOffset + inputLength + TAG)
            throw IllegalStateException("AES-GCM key destroyed")
        }
    }

    /**
     * Verifies the tag and only then decrypts. Returns `false` with `output`
     * zeroed on tag mismatch. `input` is a full ciphertext-plus-tag.
     */
    fun open(
        nonce: ByteArray,
        aad: ByteArray,
        aadOffset: Int,
        aadLength: Int,
        input: ByteArray,
        inputOffset: Int,
        inputLength: Int,
        output: ByteArray,
        outputOffset: Int,
    ): Boolean {
        // These cases return false instead of throwing, so a malformed message reads as an
        // authentication failure; for example, 15 bytes of input cannot hold a tag.
        if (destroyed || nonce.size != NONCE || inputLength < TAG) return false
        val ctLength = inputLength - TAG
        checkArgs(nonce, aad, aadOffset, aadLength, input, inputOffset, inputLength)
        require(outputOffset >= 0 && outputOffset + ctLength <= output.size) { "output too small" }
        val keystream = keystream(nonce, ctLength)
        // The tag is computed over the received ciphertext before any byte of output is written.
        val expected = ghash(aad, aadOffset, aadLength, input, inputOffset, ctLength)
        var diff = 0
        for (i in 0 until TAG) {
            // OR-accumulating the XOR of expected and received bytes checks all 16 tag bytes with
            // no early exit; diff is zero only if every byte matches.
            diff = diff or (expected[i].toInt() xor keystream[i].toInt() xor
                input[inputOffset + ctLength + i].toInt())
        }
        // A failed check also zeroes the output range, so no partial plaintext is left behind.
        if ((diff and 0xff) != 0 || destroyed) {
            keystream.fill(0)
            output.fill(0, outputOffset, outputOffset + ctLength)
            return false
        }
        for (i in 0 until ctLength) {
            output[outputOffset + i] = (input[inputOffset + i].toInt() xor keystream[BLOCK + i].toInt()).toByte()
        }
        keystream.fill(0)
        return true
    }

    private fun checkArgs(
        nonce: ByteArray,
        aad: ByteArray,
        aadOffset: Int,
        aadLength: Int,
        input: ByteArray,
        inputOffset: Int,
        inputLength: Int,
    ) {
        require(nonce.size == NONCE) { "nonce must be $NONCE bytes" }
        require(aadOffset >= 0 && aadLength >= 0 && aadOffset + aadLength <= aad.size) { "bad AAD range" }
        require(inputOffset >= 0 && inputLength >= 0 && inputOffset + inputLength <= input.size) { "bad input range" }
        // MAX_INPUT is 2^20 bytes, so there are at most 65,536 payload blocks plus the tag block,
        // and the 32-bit counter cannot wrap.
        require(inputLength <= MAX_INPUT) { "input too long" }
    }

    /**
     * Block 0 followed by the CTR keystream for `payloadLength` bytes, in one
     * buffer so a single `encryptBlocks` call can generate it.
     */
    private fun keystream(nonce: ByteArray, payloadLength: Int): ByteArray {
        // Example: 20 payload bytes round up to 2 blocks, so the buffer is 48 bytes holding
        // counters 1, 2 and 3; counter 1 is the tag block.
        val payloadBlocks = (payloadLength + BLOCK - 1) / BLOCK
        val counters = ByteArray((payloadBlocks + 1) * BLOCK)
        for (block in 0..payloadBlocks) {
            // Each block is the 12-byte nonce followed by a big-endian 32-bit counter.
            nonce.copyInto(counters, block * BLOCK)
            val cb = block + 1
            counters[block * BLOCK + 12] = (cb ushr 24).toByte()
            counters[block * BLOCK + 13] = (cb ushr 16).toByte()
            counters[block * BLOCK + 14] = (cb ushr 8).toByte()
            counters[block * BLOCK + 15] = cb.toByte()
        }
        return encryptBlocks(counters)
    }

    private fun ghash(
        aad: ByteArray,
        aadOffset: Int,
        aadLength: Int,
        ct: ByteArray,
        ctOffset: Int,
        ctLength: Int,
    ): ByteArray {
        val yHi = LongArray(2)
        absorb(yHi, aad, aadOffset, aadLength)
        absorb(yHi, ct, ctOffset, ctLength)
        // The final block carries the AAD and ciphertext lengths in bits, with the AAD length in
        // the high half.
        yHi[0] = yHi[0] xor (aadLength.toLong() shl 3)
        yHi[1] = yHi[1] xor (ctLength.toLong() shl 3)
        multiplyH(yHi)
        val out = ByteArray(BLOCK)
        for (i in 0 until 8) {
            out[i] = (yHi[0] ushr (56 - 8 * i)).toByte()
            out[i + 8] = (yHi[1] ushr (56 - 8 * i)).toByte()
        }
        return out
    }

    /**
     * A final partial block is zero-padded, because unread positions of hi and lo stay zero; an
     * empty range absorbs nothing.
     */
    private fun absorb(y: LongArray, data: ByteArray, offset: Int, length: Int) {
        var i = 0
        while (i < length) {
            val step = minOf(BLOCK, length - i)
            var hi = 0L
            var lo = 0L
            for (j in 0 until step) {
                val b = data[offset + i + j].toLong() and 0xff
                // Byte j goes to the big-endian position within its half, so byte 0 becomes the
                // top byte of hi.
                if (j < 8) hi = hi or (b shl (56 - 8 * j))
                else lo = lo or (b shl (56 - 8 * (j - 8)))
            }
            y[0] = y[0] xor hi
            y[1] = y[1] xor lo
            multiplyH(y)
            i += step
        }
    }

    /**
     * Multiply the 128-bit accumulator by `H` in GF(2^128), reducing with the
     * GCM polynomial `x^128 + x^7 + x^2 + x + 1` (`0xE1` in the reflected
     * bit order NIST uses).
     */
    private fun multiplyH(y: LongArray) {
        var zHi = 0L
        var zLo = 0L
        var vHi = hHi
        var vLo = hLo
        // Walks the accumulator from its most significant bit; for each set bit the current V is
        // XORed into Z, then V is shifted right by one bit.
        for (i in 0 until 128) {
            val bit = if (i < 64) (y[0] ushr (63 - i)) and 1L
                      else (y[1] ushr (127 - i)) and 1L
            // Negating 0 or 1 gives an all-zero or all-one mask, so no branch depends on the data
            // or on H.
            val mask = -bit
            zHi = zHi xor (vHi and mask)
            zLo = zLo xor (vLo and mask)
            val carry = -(vLo and 1L)
            vLo = (vLo ushr 1) or (vHi shl 63)
            // When a 1 bit is shifted out of V, the reduction constant is folded into its top
            // byte.
            vHi = (vHi ushr 1) xor (carry and R)
        }
        y[0] = zHi
        y[1] = zLo
    }

    private companion object {
        // GCM reduction constant: 0xE1 in the top byte.
        const val R = -0x1F00000000000000L
        const val BLOCK = 16
        const val NONCE = 12
        const val TAG = 16
        const val MAX_INPUT = 1 shl 20

        /**
         * Reads eight bytes at off as a big-endian value into a Long.
         */
        fun ByteArray.be64(off: Int): Long {
            var v = 0L
            for (i in 0 until 8) v = (v shl 8) or (this[off + i].toLong() and 0xff)
            return v
        }
    }
}
