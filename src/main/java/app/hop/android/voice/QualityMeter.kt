package app.hop.android.voice

/**
 * Telemetry-driven quality meter.
 *
 * Audio loss is derived from the rx concealment counter over a moving window of samples
 * (5 seconds by default) to avoid flicker. Before the first sample there is no data and
 * the rating is optimistic.
 *
 * NONE is the absence of any frame or control message for long enough.
 */
class QualityMeter(private val windowSec: Int = 5) {
    companion object {
        /** Receiver cadence: 20 ms frames. */
        const val FRAME_MS: Int = 20

        /** Silence this long with no frame nor control message = NONE on the signal bars. */
        const val ALIVE_MS: Long = 3_000
    }

    private class Sample(
        val at: Long,
        val played: Long,
        val concealed: Long,
        val frameAt: Long?,
        val controlAt: Long?,
    )

    private val samples = ArrayDeque<Sample>()
    private var latency: Int = 0

    val latencyMs: Int get() = latency

    fun sample(
        now: Long,
        played: Long,
        concealed: Long,
        lastFrameAt: Long?,
        lastControlAt: Long?,
        bufferDelayMs: Int,
    ) {
        samples.addLast(Sample(now, played, concealed, lastFrameAt, lastControlAt))
        // Keeping windowSec + 1 samples gives windowSec intervals between the first and last
        // counters.
        while (samples.size > windowSec + 1) samples.removeFirst()
        // Adds two 20 ms frames. For example, a 60 ms buffer reads as 100 ms.
        latency = bufferDelayMs + FRAME_MS * 2
    }

    /**
     * False when no frame NOR control message arrived for [ALIVE_MS], so speaker pauses
     * do not fake silence. Before the first sample the peer is given the benefit of the
     * doubt.
     */
    fun alive(now: Long): Boolean {
        val s = samples.lastOrNull() ?: return true
        // Long.MIN_VALUE stands for "never". The check below stops now - MIN_VALUE from
        // overflowing and makes "nothing ever arrived" count as not alive.
        val last = maxOf(s.frameAt ?: Long.MIN_VALUE, s.controlAt ?: Long.MIN_VALUE)
        return last != Long.MIN_VALUE && now - last < ALIVE_MS
    }

    /**
     * True when a frame arrived within the last second - the answer to "is there
     * sound on the channel right now".
     */
    fun flowing(now: Long): Boolean {
        val s = samples.lastOrNull() ?: return false
        val f = s.frameAt ?: return false
        return now - f < 1000
    }

    /** Fraction of frames concealed over the window (0..1). */
    val lossRate: Double
        get() {
            // A single sample has no interval to difference.
            if (samples.size < 2) return 0.0
            val first = samples.first()
            val last = samples.last()
            // For example, if played goes 250→490 and concealed goes 0→10, that is 250 frames with
            // 10 concealed, a 0.04 loss, which rates WEAK.
            val frames = (last.played - first.played) + (last.concealed - first.concealed)
            // A counter reset or an interval with no frames reads as no loss instead of dividing
            // by zero.
            if (frames <= 0) return 0.0
            return (last.concealed - first.concealed).toDouble() / frames.toDouble()
        }

    fun level(now: Long): Quality {
        if (!alive(now)) return Quality.NONE
        val l = lossRate
        return when {
            // BAD is tested first, so either loss above 10% or latency above 500 ms outranks WEAK.
            l > 0.10 || latency > 500 -> Quality.BAD
            ((l >= 0.03) || latency >= 250) -> Quality.WEAK
            else -> Quality.GOOD
        }
    }

    fun reset() {
        // Afterwards alive() is true again, lossRate is 0 and latency is 0 until the next sample.
        samples.clear(); latency = 0
    }
}
