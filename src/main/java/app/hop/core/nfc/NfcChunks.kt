package app.hop.core.nfc

/**
 * Splits a NFC message into APDU-sized chunks.
 *
 * Each chunk is at most [max] (240) bytes. Reassembly is the [NfcAssembler]'s job.
 */
internal object NfcChunks {
    /**
     * Splits [message] into chunks of at most [max] bytes.
     *
     * @throws IllegalArgumentException if [message] is empty, exceeds the cap, or [max] is outside
     *   `[1, NfcApdu.MAX_CHUNK]`.
     */
    fun split(message: ByteArray, max: Int = NfcApdu.MAX_CHUNK): List<ByteArray> {
        require(message.isNotEmpty() && message.size <= NfcApdu.MAX_MESSAGE)
        require(max in 1..NfcApdu.MAX_CHUNK)
        // Starts at every max-th index: 500 bytes with max 240 give chunks of 240, 240 and 20. An
        // allowed message yields 1 to 9 chunks, within P1's range.
        return message.indices.step(max)
            .map { start -> message.copyOfRange(start, minOf(start + max, message.size)) }
    }
}
