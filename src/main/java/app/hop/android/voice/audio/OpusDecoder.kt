package app.hop.android.voice.audio

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus packet → mono 16-bit PCM via MediaCodec.
 *
 * The OpusHead CSD carries the input rate and a 312-sample pre-skip; the
 * pre-skip and seek pre-roll are also passed as nanoseconds.
 */
class OpusDecoder @Throws(IOException::class) constructor(inputRate: Int = 16000) : Closeable {
    private val codec = MediaCodec.createDecoderByType(OPUS_MIME)
    private val info = MediaCodec.BufferInfo()
    private var released = false
    /**
     * Stays 48000 until the codec reports an output format.
     */
    var outputRate = 48000 // updated from the output format
        private set

    init {
        // Opus decodes at 48 kHz. csd-0 is the OpusHead, csd-1 the pre-skip and csd-2 the
        // seek pre-roll, both as native-endian nanoseconds.
        val format = MediaFormat.createAudioFormat(OPUS_MIME, 48000, 1)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead(inputRate)))
        // Pre-skip as time: 312 samples / 48000 Hz = 6.5 ms = 6,500,000 ns.
        format.setByteBuffer("csd-1", nanos(6_500_000L))
        // 80 ms is 3840 samples at 48 kHz.
        format.setByteBuffer("csd-2", nanos(SEEK_PRE_ROLL_NS))
        try { codec.configure(format, null, null, 0); codec.start() }
        // don't leak the codec if configuration fails
        catch (e: Exception) { codec.release(); throw e }
    }

    /**
     * Decode one packet, appending PCM to [out]. Waits up to 15 ms for output and
     * returns the number of samples appended (0 if no input buffer was free or no
     * output arrived in time).
     */
    fun decode(packet: ByteArray, length: Int, ptsUs: Long, out: PcmBuffer): Int {
        // After close() every call returns 0.
        if (released) return 0
        // Waits up to 10 ms for an input buffer. If none is free, the packet is dropped unread.
        val inIndex = codec.dequeueInputBuffer(10_000)
        if (inIndex < 0) return 0 // skip on codec pressure
        val input = codec.getInputBuffer(inIndex)!! // indexes valid until resubmitted
        input.clear()
        input.put(packet, 0, length)
        codec.queueInputBuffer(inIndex, 0, length, ptsUs, 0)

        var appended = 0
        // Polls in 2 ms slices. Format changes and empty buffers do not end the wait.
        val deadline = System.nanoTime() + 15_000_000L // wait up to 15 ms for output
        while (System.nanoTime() < deadline) {
            when (val outIndex = codec.dequeueOutputBuffer(info, 2_000)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { outputRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) }
                MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                else -> if (outIndex >= 0) {
                    val pcm = codec.getOutputBuffer(outIndex)
                    if (pcm != null && info.size > 0) {
                        pcm.position(info.offset); pcm.limit(info.offset + info.size)
                        // Two bytes per 16-bit sample, so 1920 bytes give 960 samples.
                        val samples = info.size / 2
                        out.ensure(out.length + samples)
                        // The relative get advances only pcm's position, so out.length is updated
                        // by hand.
                        pcm.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out.samples, out.length, samples)
                        out.length += samples
                        appended += samples
                    }
                    // The buffer goes back to the codec only after its samples are copied.
                    codec.releaseOutputBuffer(outIndex, false)
                    if (appended > 0) break // got output; collect whatever else is ready below
                }
            }
        }
        // once output has arrived, drain whatever else is ready without waiting
        if (appended > 0) while (true) {
            // Any negative result, including a format change, ends the drain.
            val more = codec.dequeueOutputBuffer(info, 0)
            if (more < 0) break
            val pcm = codec.getOutputBuffer(more)
            if (pcm != null && info.size > 0) {
                pcm.position(info.offset); pcm.limit(info.offset + info.size)
                val samples = info.size / 2
                out.ensure(out.length + samples)
                pcm.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out.samples, out.length, samples)
                out.length += samples
                appended += samples
            }
            codec.releaseOutputBuffer(more, false)
        }
        return appended
    }

    override fun close() {
        if (released) return
        released = true
        // stop() may throw in an error state. release() still runs.
        runCatching { codec.stop() }
        codec.release()
    }

    companion object {
        // Pre-skip in 48 kHz samples (6.5 ms).
        const val PRE_SKIP_48K = 312

        // Seek pre-roll (80 ms) in nanoseconds.
        const val SEEK_PRE_ROLL_NS = 80_000_000L

        /** OpusHead CSD: magic, version 1, one channel, pre-skip, input rate, gain 0,
         *  mapping family 0. */
        fun opusHead(inputRate: Int): ByteArray {
            // 19 bytes = 8 magic + 1 version + 1 channels + 2 pre-skip + 4 rate + 2 gain + 1
            // mapping family.
            val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            head.put("OpusHead".encodeToByteArray())
            head.put(1).put(1).putShort(PRE_SKIP_48K.toShort())
            head.putInt(inputRate)
            head.putShort(0).put(0)
            return head.array()
        }

        /** Platform OPUS CSD representation: native-endian i64 nanoseconds. */
        private fun nanos(v: Long): ByteBuffer = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
            .putLong(v).also { it.flip() }
    }
}
