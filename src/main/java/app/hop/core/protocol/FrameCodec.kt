package app.hop.core.protocol

/**
 * A packet on a byte stream: varint length, then the packet.
 *
 * The matching reader is [FrameDecoder].
 */
internal object FrameCodec {

    fun encode(packet: ByteArray): ByteArray {
        require(packet.size <= Protocol.MAX_PACKET_SIZE) { "frame too large" }
        val w = ByteWriter(packet.size + 3) // Length <= 32 KiB needs at most 3 bytes.
        var n = packet.size
        // Low seven bits first, high bit marking more to come; 32768 encodes as 0x80 0x80 0x02.
        while (n >= 0x80) {
            w.u8(0x80 or (n and 0x7F)); n = n ushr 7
        }
        w.u8(n)
        w.bytes(packet)
        return w.toByteArray()
    }
}
