package app.hop.runtime

/**
 * Splits a packet into chunks, each led by a one-byte header: the
 * `FIRST (0x80)` and `LAST (0x40)` flags plus a 6-bit sequence
 * (`index + startSeq`, which wraps at 64).
 */
object Fragmenter {
    const val FIRST = 0x80
    const val LAST = 0x40

    /**
     * ATT payload size for a negotiated ATT MTU, clamped to [20,
     * 512].
     */
    fun chunkSizeFor(attMtu: Int): Int = (attMtu - 3).coerceIn(MIN_CHUNK, MAX_CHUNK)

    const val MIN_CHUNK = 20

    const val MAX_CHUNK = 512

    fun split(
        packet: ByteArray,
        chunkSize: Int,
        startSeq: Int = 0,
    ): List<ByteArray> {
        require(chunkSize >= 2) { "chunk must hold the header and at least one byte" }
        val maxPayload = chunkSize - 1
        // Rounds up, and never below one chunk: an empty packet still yields a single header-only
        // chunk. With 45 bytes and chunkSize 20, the payload is 19, so the chunks carry 19, 19 and
        // 7 bytes.
        val count = maxOf(1, (packet.size + maxPayload - 1) / maxPayload)
        return (0 until count).map { i ->
            val from = i * maxPayload
            val to = minOf(packet.size, from + maxPayload)
            val seq = (startSeq + i) and 0x3F
            // A single-chunk packet carries both FIRST and LAST, giving header 0xC0 | seq.
            val header = seq or (if (i == 0) FIRST else 0) or (if (i == count - 1) LAST else 0)
            byteArrayOf(header.toByte()) + packet.copyOfRange(from, to)
        }
    }
}
