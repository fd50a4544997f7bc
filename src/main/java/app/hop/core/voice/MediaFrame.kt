package app.hop.core.voice

/**
 * Media framing — the 19-byte plaintext header
 * `version‖0x00‖epoch(4)‖sender‖sequence(4)‖timestamp(4)‖counter(4)` that rides
 * in clear ahead of the sealed payload and is bound into its AEAD. Shared by
 * the sender and the receiver.
 */
internal object MediaFrame {

    /** The only framing revision currently spoken. */
    const val VERSION = 1

    /** The plaintext header ahead of the sealed packet. */
    const val HEADER_SIZE = 19

    /** Header plus the mandatory authentication tag — the minimum record. */
    const val MIN_SIZE = 35

    /**
     * Largest sealed part after the header, counting the tag.
     */
    const val MAX_PAYLOAD = 1275

    /**
     * 19 + 1275 = 1294 bytes. Anything longer is refused before any other parsing.
     */
    const val MAX_SIZE = HEADER_SIZE + MAX_PAYLOAD

    /** Largest sequence value (u32). */
    const val MAX_SEQUENCE = 0xFFFF_FFFFL

    /** The frame's sender tag, or -1 when the header is not even present. */
    fun senderOf(frame: ByteArray): Int =
        if (looksValid(frame)) (frame[6].toInt() and 0xFF) else -1

    /** The frame's claimed rotation epoch, or -1 when the header is not even present. */
    fun epochOf(frame: ByteArray): Long =
        if (looksValid(frame)) frame.u32(2) else -1L

    /**
     * This checks only size, version and the zero byte. The sender and epoch read through it are
     * unauthenticated.
     */
    private fun looksValid(frame: ByteArray): Boolean =
        frame.size in MIN_SIZE..MAX_SIZE &&
            (frame[0].toInt() and 0xFF) == VERSION &&
            frame[1] == 0.toByte()

    /**
     * Nonce — `epoch(4)‖0x00000000‖counter(4)`, read in place from the
     * frame's own header bytes.
     */
    internal fun nonce(frame: ByteArray, out: ByteArray) {
        // Epoch bytes 2..5 are copied as they are.
        out[0] = frame[2]
        out[1] = frame[3]
        out[2] = frame[4]
        out[3] = frame[5]
        // Bytes 4..7 of the nonce are always zero.
        out[4] = 0
        out[5] = 0
        out[6] = 0
        out[7] = 0
        // Counter bytes 15..18. With epoch 3 and counter 7, the nonce is 00000003 00000000
        // 00000007.
        out[8] = frame[15]
        out[9] = frame[16]
        out[10] = frame[17]
        out[11] = frame[18]
    }
}
