package app.hop.android.voice.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import java.io.Closeable
import java.io.IOException

/**
 * Mono 16-bit PCM → Opus packets via MediaCodec.
 *
 * Packets are copied out — codec-owned buffers are reused the instant the
 * output buffer is released.
 */
class OpusEncoder @Throws(IOException::class) constructor(
    val sampleRate: Int = 16000,
    val bitrate: Int = 24000,
) : Closeable {
    private val codec = MediaCodec.createEncoderByType(OPUS_MIME)
    private val info = MediaCodec.BufferInfo()
    /**
     * Outputs larger than this are skipped, not truncated.
     */
    private val packet = ByteArray(1275) // Opus max packet size (RFC 6716)
    private var released = false

    init {
        val format = MediaFormat.createAudioFormat(OPUS_MIME, sampleRate, 1)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        // Integer math: 16000 Hz gives 16 × 160 = 2560 bytes, or 1280 samples (80 ms).
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleRate / 1000 * 160)
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        // Middle of Opus's 0..10 complexity range.
        format.setInteger(MediaFormat.KEY_COMPLEXITY, 5)
        try { codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); codec.start() }
        // don't leak the codec if configuration fails
        catch (e: Exception) { codec.release(); throw e }
    }

    /** Encode one frame and hand completed packets to [onPacket] (the shared packet
     *  buffer and the packet's length). */
    fun encode(pcm: ByteArray, length: Int, ptsUs: Long, onPacket: (ByteArray, Int) -> Unit) {
        if (released) return
        val inIndex = codec.dequeueInputBuffer(20_000) // wait up to 20 ms for an input buffer
        if (inIndex >= 0) {
            val input = codec.getInputBuffer(inIndex)!! // indexes valid until resubmitted
            input.clear()
            input.put(pcm, 0, length)
            codec.queueInputBuffer(inIndex, 0, length, ptsUs, 0)
        }
        // else: no input buffer free — the frame is dropped
        drain(onPacket)
    }

    private fun drain(onPacket: (ByteArray, Int) -> Unit) {
        while (true) {
            val outIndex = codec.dequeueOutputBuffer(info, 0)
            if (outIndex < 0) break // TRY_AGAIN / FORMAT_CHANGED — nothing to ship
            val buffer = codec.getOutputBuffer(outIndex)
            // Codec-config output is header data, not a voice packet, so it is not shipped.
            if (buffer != null && info.size > 0 &&
                (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size <= packet.size
            ) {
                buffer.position(info.offset)
                buffer.get(packet, 0, info.size)
                // The same array is reused for every packet, so onPacket must copy it before
                // returning.
                onPacket(packet, info.size)
            }
            // Every dequeued buffer is released, shipped or not.
            codec.releaseOutputBuffer(outIndex, false)
        }
    }

    override fun close() {
        if (released) return
        released = true
        runCatching { codec.stop() }
        codec.release()
    }
}
