package app.hop.android.voice.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.util.Log
import app.hop.core.voice.JitterBuffer

/**
 * Room audio out: one [JitterBuffer] and one [OpusDecoder] per sender, mixed to mono 16-bit PCM
 * at 48 kHz and played through an AudioTrack with the session's [usage]. A dedicated thread pops
 * every buffer once per 20 ms frame; a missing frame plays as silence.
 */
class VoicePlayout(private val usage: Int) {

    private class Stream {
        val jitter = JitterBuffer()
        var decoder: OpusDecoder? = null
        var failed = false
        val pcm = PcmBuffer()
    }

    private val lock = Any()
    private val streams = HashMap<Int, Stream>()
    private var earconPcm: ShortArray? = null
    private var earconPos = 0
    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var muted = false

    /** Frames dropped with a sender or a flush, so the counters below never go back. */
    private var playedGone = 0L
    private var concealedGone = 0L

    /** Frames played as real audio, all senders together. */
    val played: Long get() = synchronized(lock) { playedGone + streams.values.sumOf { it.jitter.stats.played } }

    /** Frames concealed because they came too late or never. */
    val concealed: Long get() = synchronized(lock) { concealedGone + streams.values.sumOf { it.jitter.stats.concealed } }

    /** The largest delay any sender's buffer aims for. */
    val targetDelayMs: Int get() = synchronized(lock) { streams.values.maxOfOrNull { it.jitter.targetDelayMs } ?: JitterBuffer().targetDelayMs }

    /** The sender of the last frame played, or null before the first. */
    @Volatile var lastSender: Int? = null
        private set

    /** When [lastSender] was last heard. */
    @Volatile var lastSoundAt: Long = 0L
        private set

    fun start() {
        if (running) return
        val track = try {
            val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                )
                .setBufferSizeInBytes(maxOf(min, FRAME * 2 * 4))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (e: Exception) {
            Log.w(TAG, "AudioTrack: $e"); null
        }
        running = true
        thread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val mix = ShortArray(FRAME)
            val pcm = ByteArray(FRAME * 2)
            var next = System.currentTimeMillis()
            try {
                runCatching { track?.play() }
                while (running) {
                    val now = System.currentTimeMillis()
                    if (now < next) {
                        Thread.sleep(next - now)
                        continue
                    }
                    next += FRAME_MS
                    // Far behind (a stall): the clock starts again from now.
                    if (now - next > 200) next = now + FRAME_MS
                    mixFrame(mix, now)
                    // 16-bit little-endian, as ENCODING_PCM_16BIT expects.
                    for (i in mix.indices) {
                        pcm[2 * i] = mix[i].toInt().toByte()
                        pcm[2 * i + 1] = (mix[i].toInt() shr 8).toByte()
                    }
                    track?.write(pcm, 0, pcm.size)
                }
            } catch (_: InterruptedException) {
            } catch (e: Exception) {
                Log.w(TAG, "playout stopped: $e")
            } finally {
                runCatching { track?.stop() }
                track?.release()
                synchronized(lock) { streams.values.forEach { it.decoder?.close(); it.decoder = null } }
            }
        }, "hop-voice-out")
        thread!!.start()
    }

    /** One 20 ms frame: every sender popped, decoded and summed, plus any earcon. */
    private fun mixFrame(mix: ShortArray, now: Long) {
        mix.fill(0)
        synchronized(lock) {
            for ((sender, s) in streams) {
                val frame = s.jitter.pop(now) as? JitterBuffer.Playout.Frame ?: continue
                lastSender = sender
                lastSoundAt = now
                val decoder = decoderOf(s) ?: continue
                s.pcm.clear()
                decoder.decode(frame.payload, frame.payload.size, frame.sequence * FRAME_MS * 1000L, s.pcm)
                add(mix, s.pcm.samples, s.pcm.length)
            }
            earconPcm?.let { tone ->
                val n = minOf(FRAME, tone.size - earconPos)
                add(mix, tone.copyOfRange(earconPos, earconPos + n), n)
                earconPos += n
                if (earconPos >= tone.size) earconPcm = null
            }
        }
        if (muted) mix.fill(0)
    }

    private fun add(mix: ShortArray, pcm: ShortArray, length: Int) {
        for (i in 0 until minOf(length, mix.size)) {
            mix[i] = (mix[i] + pcm[i]).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** A decoder that fails to open once is not tried again; its frames play as silence. */
    private fun decoderOf(s: Stream): OpusDecoder? {
        if (s.decoder == null && !s.failed) {
            s.decoder = try {
                OpusDecoder()
            } catch (e: Exception) {
                Log.w(TAG, "Opus decoder: $e"); s.failed = true; null
            }
        }
        return s.decoder
    }

    /** One Opus frame from [sender]. */
    fun push(sender: Int, sequence: Long, timestamp: Long, opus: ByteArray) {
        synchronized(lock) {
            streams.getOrPut(sender) { Stream() }.jitter.push(sequence, timestamp, opus, System.currentTimeMillis())
        }
    }

    /** Forgets what [index] still had queued, e.g. when the floor passes on. */
    fun dropSpeaker(index: Int) {
        synchronized(lock) { streams.remove(index)?.let { forget(it) } }
    }

    /** Forgets every queued frame. */
    fun flush() {
        synchronized(lock) {
            streams.values.forEach { forget(it) }
            streams.clear()
        }
    }

    private fun forget(s: Stream) {
        playedGone += s.jitter.stats.played
        concealedGone += s.jitter.stats.concealed
        s.decoder?.close()
    }

    /** Silences the output; the buffers keep running so the clock stays right. */
    fun setMuted(on: Boolean) {
        muted = on
    }

    /** A short rising tone when the room came back, a falling one when it was lost. */
    fun earcon(joined: Boolean) {
        val first = if (joined) 660.0 else 880.0
        val second = if (joined) 880.0 else 660.0
        val half = RATE / 1000 * 90
        val tone = ShortArray(half * 2) { i ->
            val f = if (i < half) first else second
            // A linear fade-out over each half avoids clicks.
            val fade = 1.0 - (i % half).toDouble() / half
            (kotlin.math.sin(2 * Math.PI * f * i / RATE) * 6000 * fade).toInt().toShort()
        }
        synchronized(lock) {
            earconPcm = tone
            earconPos = 0
        }
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread?.join(500)
        thread = null
    }

    private companion object {
        const val TAG = "HopVoiceOut"
        const val RATE = 48_000
        const val FRAME_MS = 20
        const val FRAME = RATE / 1000 * FRAME_MS
    }
}
