package app.hop.core.nfc

import app.hop.core.protocol.ByteWriter

/**
 * Accumulates the chunks of one peer's message on the card. A message ends at
 * its final chunk; it is never concatenated across messages, and the 2048-byte
 * message cap is enforced chunk by chunk. A bad sequence, an empty chunk or an
 * over-cap message poisons the assembler.
 */
internal class NfcAssembler(private val limit: Int = NfcApdu.MAX_MESSAGE) {

    sealed interface Result {
        /** More chunks are expected. */
        data object NeedMore : Result

        /** The final chunk arrived; [message] is the reassembled message. */
        class Complete(val message: ByteArray) : Result

        /** Framing rejected; [sw] is the status word and the assembler is poisoned. */
        class Error(val sw: Int) : Result
    }

    private val buffer = ByteWriter(256)
    private var next = 0
    private var closed = false

    fun add(seq: Int, last: Boolean, chunk: ByteArray): Result {
        // Closed after completion or failure, so a new message needs a new assembler.
        if (closed) return Result.Error(NfcApdu.SW_NOT_ALLOWED)
        if (chunk.isEmpty() || chunk.size > NfcApdu.MAX_CHUNK) {
            return fail(NfcApdu.SW_WRONG_LENGTH)
        }
        if (seq != next) return fail(NfcApdu.SW_WRONG_P1P2)
        // Checked before appending, so the buffer never exceeds limit: 8 chunks of 240 make 1920,
        // and a ninth 240-byte chunk (2160) fails.
        if (buffer.size + chunk.size > limit) return fail(NfcApdu.SW_TOO_LARGE)
        buffer.bytes(chunk)
        next++
        if (!last) {
            // P1 is one byte, so 255 is the last usable sequence; 256 chunks with none marked last
            // cannot continue.
            if (next > 0xFF) return fail(NfcApdu.SW_TOO_LARGE)
            return Result.NeedMore
        }
        closed = true
        return Result.Complete(buffer.toByteArray())
    }

    private fun fail(sw: Int): Result {
        closed = true
        return Result.Error(sw)
    }
}
