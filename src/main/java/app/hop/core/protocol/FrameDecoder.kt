package app.hop.core.protocol

import kotlin.math.max

/**
 * Reassembles packets from a byte stream.
 *
 * Malformed framing drops the **stream**: the decoder is poisoned and never resynchronises.
 * A declared length above [maxFrameSize] or below [minFrameSize] counts as malformed.
 */
class FrameDecoder(
    private val maxFrameSize: Int = Protocol.MAX_PACKET_SIZE,
    private val minFrameSize: Int = MIN_FRAME_SIZE,
) {
    private var buffer = ByteArray(0)
    private var length = 0

    /** Once rejected, the stream stays rejected — a caller cannot keep feeding and come out clean. */
    var poisoned = false
        private set

    /** How much has been read but not yet decoded. */
    val bufferedBytes get() = length

    /**
     * Feeds bytes and returns every complete packet now available.
     *
     * Throws on malformed framing and poisons the decoder.
     */
    fun feed(chunk: ByteArray): List<ByteArray> {
        if (poisoned) fail(ProtocolError.OVERSIZED, "stream already rejected")

        if (length + chunk.size > buffer.size) {
            // Doubling keeps repeated small feeds from copying the whole buffer every time.
            buffer = buffer.copyOf(max(buffer.size * 2, length + chunk.size))
        }
        chunk.copyInto(buffer, length)
        length += chunk.size

        val packets = mutableListOf<ByteArray>()
        var i = 0

        while (true) {
            // Varint length prefix; scanned ahead of i, which only moves past whole frames.
            var value = 0L
            var shift = 0
            var pos = i
            var terminated = false
            while (pos < length) {
                val b = buffer[pos++].toInt() and 0xFF
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) {
                    terminated = true; break
                }
                shift += 7
                // A fifth byte with its high bit set fails here, so at most five bytes and 35 bits
                // reach value, which a Long holds.
                if (shift > 28) {
                    poisoned = true; fail(ProtocolError.OVERSIZED, "varint too long")
                }
            }
            if (!terminated) break // Wait for more.

            // The declared size is checked before waiting for the body.
            if (value > maxFrameSize) {
                // Rejecting on the header alone means the decoder never waits for an oversized
                // body.
                poisoned = true; fail(ProtocolError.OVERSIZED, "frame of $value bytes")
            }
            if (value < minFrameSize) {
                poisoned = true; fail(ProtocolError.TRUNCATED, "frame of $value bytes")
            }
            // A partial body leaves i at the frame start, so the prefix is scanned again on the
            // next feed.
            if (length - pos < value) break // Wait for more.

            packets.add(buffer.copyOfRange(pos, pos + value.toInt()))
            i = pos + value.toInt()
        }

        // Keep only the unread tail.
        if (i > 0) {
            // Overlapping copy toward index 0; returned packets are separate copies, so none of
            // them refers to this region.
            buffer.copyInto(buffer, 0, i, length)
            length -= i
        }
        return packets
    }

    companion object {
        /** The smallest frame length accepted by default. */
        const val MIN_FRAME_SIZE = 166
    }
}
