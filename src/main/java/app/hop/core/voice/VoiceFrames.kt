package app.hop.core.voice

/**
 * Length-prefixed frames (u8 kind, u16 length).
 *
 * One socket carries two frame kinds: the control plane and the media plane.
 */
object VoiceFrames {
    const val KIND_CONTROL = 0x01
    const val KIND_MEDIA = 0x02

    /**
     * One kind byte plus a two-byte big-endian length.
     */
    const val HEADER = 3

    /** Largest payload accepted; anything larger is refused. */
    const val MAX_FRAME = 8 * 1024

    /** One frame, ready to write to the wire. */
    fun encode(kind: Int, bytes: ByteArray): ByteArray {
        require(kind == KIND_CONTROL || kind == KIND_MEDIA) { "unknown frame kind" }
        // Readers treat a larger length as fatal and drop the stream.
        require(bytes.size <= MAX_FRAME) { "frame too large" }
        return ByteArray(HEADER + bytes.size).also {
            it[0] = kind.toByte()
            // A 300-byte payload writes length bytes 0x01, 0x2C.
            it[1] = (bytes.size ushr 8).toByte()
            it[2] = bytes.size.toByte()
            bytes.copyInto(it, HEADER)
        }
    }
}
