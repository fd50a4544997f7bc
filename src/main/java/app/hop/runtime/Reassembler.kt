package app.hop.runtime

import app.hop.core.protocol.Protocol

/**
 * Incoming fragment reassembly. Each chunk starts with a header byte: bit 0x80
 * marks the first fragment of a packet, bit 0x40 the last one, and the low six
 * bits carry a sequence number that must advance by one (mod 64) per fragment.
 * Accumulated lengths are checked against [maxPacket]; a sequence gap or an
 * over-length packet discards the whole reassembly.
 */
internal class Reassembler(private val maxPacket: Int = Protocol.MAX_PACKET_SIZE) {
    private var buffer: ByteArray? = null
    private var length = 0
    private var expectedSeq = -1
    var discarded = 0
        private set

    /** Feed one chunk; returns the complete packet when finished, else null. */
    fun feed(chunk: ByteArray): ByteArray? {
        if (chunk.isEmpty()) return null
        // Example: header 0xC5 has both flags set and sequence 5, so the chunk is a whole packet
        // on its own.
        val seq = chunk[0].toInt() and 0x3F
        val last = (chunk[0].toInt() and 0x40) != 0
        val first = (chunk[0].toInt() and 0x80) != 0

        // A first fragment restarts whatever its sequence; an unfinished packet counts as
        // discarded.
        if (first) {
            if (buffer != null) discarded++
            buffer = ByteArray(minOf(maxPacket, 4 * 1024))
            length = 0
        } else if (buffer == null || seq != expectedSeq) {
            // A mid/final fragment without an open packet, or a sequence gap, is discarded.
            if (buffer != null) discarded++
            buffer = null
            return null
        }
        val payload = chunk.size - 1
        if (length + payload > maxPacket) {
            // Over-length: discard the whole reassembly.
            buffer = null
            discarded++
            return null
        }
        // Non-null here: the first branch just set it and the else branch returned on null.
        var buf = buffer!!
        if (length + payload > buf.size) {
            // Example: size 4096, length 4000, payload 200 grows to max(8192, 4200) = 8192, capped
            // at maxPacket.
            buf = buf.copyOf(minOf(maxPacket, maxOf(buf.size * 2, length + payload)))
            buffer = buf
        }
        chunk.copyInto(buf, length, 1)   // bulk copy of the fragment body
        length += payload
        // After sequence 63 the next expected one is 0.
        expectedSeq = (seq + 1) and 0x3F

        if (last) {
            val done = buf.copyOf(length)
            buffer = null
            length = 0
            return done
        }
        return null
    }
}
