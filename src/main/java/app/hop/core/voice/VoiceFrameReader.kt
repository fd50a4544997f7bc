package app.hop.core.voice

/**
 * The streaming side of the reader. Collectors hand over whatever arrived -
 * half a header, three frames and a fragment, one byte at a time - and pull
 * out whole frames only once their payload is complete.
 */
class VoiceFrameReader {
    /** Internal buffer with a read offset, so consuming frames is O(1) until the
     * buffer compacts. */
    private var buf = ByteArray(1024)
    private var start = 0
    private var end = 0
    var failed: Boolean = false
        private set

    /** Append bytes. After a fatal error the reader accepts and ignores them. */
    fun feed(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size) {
        // Checked before the failed flag, so a bad range throws even on a failed reader.
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size) { "bad range" }
        if (failed) return
        // Only grows or compacts when the new bytes do not fit after end.
        if (end + length > buf.size) {
            val live = end - start
            val needed = live + length
            val capacity = maxOf(buf.size, needed)
            // Over 32768 bytes still unconsumed is always fatal, whatever the new length; the
            // failed state is never cleared.
            if (live > 32768) {
                // Too much unconsumed data buffered: treat the stream as broken.
                failed = true
                return
            }
            val grown = ByteArray(capacity)
            // Moves only the live bytes to the front, dropping already consumed ones.
            buf.copyInto(grown, 0, start, end)
            buf = grown
            start = 0
            end = live
        }
        bytes.copyInto(buf, end, offset, offset + length)
        end += length
    }

    /**
     * The next complete frame as (kind, payload), or null when no full frame is
     * buffered yet or after a fatal error. A bad kind or an oversized length is
     * fatal: the rest of the stream is dropped rather than guessed at.
     */
    fun next(): Frame? {
        if (failed) return null
        val available = end - start
        if (available < VoiceFrames.HEADER) return null
        val kind = buf[start].toInt() and 0xFF
        val length = ((buf[start + 1].toInt() and 0xFF) shl 8) or (buf[start + 2].toInt() and 0xFF)
        // Judged as soon as the header arrives, so a bad header fails at once instead of waiting
        // for a payload that may never come.
        if (kind != VoiceFrames.KIND_CONTROL && kind != VoiceFrames.KIND_MEDIA || length > VoiceFrames.MAX_FRAME) {
            failed = true
            return null
        }
        // Length bytes 0x01 0x02 give 258, so the frame needs 261 bytes buffered.
        val total = VoiceFrames.HEADER + length
        if (available < total) return null
        // A copy, so later feeds cannot overwrite a returned payload.
        val bytes = buf.copyOfRange(start + VoiceFrames.HEADER, start + total)
        start += total
        // Rewinding when drained lets the next feed fill from 0 without copying.
        if (start == end) {
            start = 0
            end = 0
        }
        return Frame(kind, bytes)
    }

    class Frame(val kind: Int, val bytes: ByteArray)
}
