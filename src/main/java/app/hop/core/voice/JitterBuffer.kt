package app.hop.core.voice

/**
 * A fixed-frame jitter buffer: the part between a network that delivers
 * packets in bursts and out of order and an audio callback that needs one
 * frame every [frameMs].
 *
 * This buffer is an array indexed by `sequence % capacity`. Push and pop are
 * O(1) and allocation-free on the hot path.
 *
 * ## What it decides
 *
 * Given packets arriving as `(sequence, timestamp, arrivalMs)`:
 *
 *  - **Reordering.** A packet behind the playhead is [PushResult.LATE] once
 *    playback has started; before that it is still placed.
 *  - **Duplication.** Dropped rather than played twice.
 *  - **Underrun.** [pop] is called every frame interval whether or not a
 *    packet has arrived. If the next slot is empty we return
 *    [Playout.Conceal].
 *  - **Delay.** Playback starts only once [targetDelayMs] of audio is
 *    buffered, derived from the observed interarrival jitter ([jitterMs]).
 *  - **Drift.** A sustained surplus drops one frame at a time rather than
 *    letting latency grow without bound.
 */
class JitterBuffer(
    val frameMs: Int = 20,
    val minDelayMs: Int = 60,
    val maxDelayMs: Int = 120,
    /** Samples per frame, for converting RTP timestamps to milliseconds. */
    val samplesPerFrame: Int = 320,
    capacity: Int = 64,
    /**
     * How many consecutive underrun [Playout.Conceal]s to hand back before
     * giving up and pausing.
     */
    private val maxConcealFrames: Int = 3,
) {
    init {
        // Slots repeat every capacity sequences, so the capacity must hold the largest delay plus
        // slack. With the defaults, 120 / 20 + 4 = 10 slots are needed and 64 are given.
        require(
            frameMs > 0 &&
                frameMs <= minDelayMs &&
                minDelayMs <= maxDelayMs &&
                samplesPerFrame > 0 &&
                capacity >= maxDelayMs / frameMs + 4,
        ) { "bad jitter buffer parameters" }
    }

    /** Result of offering a packet to the buffer. */
    enum class PushResult {
        /** The packet was stored. */
        ACCEPTED,

        /** Already have it. Dropped, not played twice. */
        DUPLICATE,

        /** Behind the playhead. Too late to use. */
        LATE,

        /**
         * Too far from the playhead: the buffer was emptied and this packet
         * seeded it.
         */
        RESET,
    }

    /** What the audio thread gets, one per frame interval. */
    sealed interface Playout {
        /** A frame, in order, ready to decode. */
        class Frame(
            val sequence: Long,
            val payload: ByteArray,
        ) : Playout

        /**
         * The expected frame [sequence] is missing. [nextPayload] is the
         * frame after it, if already buffered, which a decoder can use to
         * repair the gap.
         */
        class Conceal(
            val sequence: Long,
            val nextPayload: ByteArray?,
        ) : Playout

        /**
         * Nothing to play: playback has not started yet or has paused to
         * refill. Decode nothing.
         */
        data object Idle : Playout
    }

    /** What has happened to the stream so far. */
    val stats = Stats()

    class Stats {
        var received = 0L
            internal set

        /** Frames played as real audio. */
        var played = 0L
            internal set

        /** Frames concealed because they never arrived in time. */
        var concealed = 0L
            internal set

        /** Underruns: times [pop] asked for a frame and nothing newer was buffered. */
        var underruns = 0L
            internal set

        /** Frames dropped to bound latency under clock drift. */
        var dropped = 0L
            internal set
        var late = 0L
            internal set
        var duplicates = 0L
            internal set

        /** Fraction of played-out slots that were concealment. */
        val lossRate: Double
            get() {
                val total = played + concealed
                return if (total == 0L) 0.0 else concealed.toDouble() / total
            }
    }

    /**
     * -1 marks an empty slot, and take puts it back after each read.
     */
    private val seqs = LongArray(capacity) { -1L }
    private val payloads = arrayOfNulls<ByteArray>(capacity)

    /** Consecutive underrun Conceals since the last real frame. */
    private var concealRun = 0

    /** Smoothed interarrival jitter estimate, in milliseconds. */
    private var jitter = 0.0
    private var lastTimestamp = 0L

    /** The lowest sequence we have not yet played or skipped, or -1. */
    private var playhead = -1L

    private var newest = -1L

    private var playing = false

    /** How many consecutive pops saw surplus beyond the target. */
    private var overTarget = 0

    private var lastArrivalMs = Long.MIN_VALUE

    /** The delay we are currently aiming for, from observed jitter. */
    val targetDelayMs: Int
        get() {
            // One frame plus three times the jitter, rounded up to whole frames.
            val frames = kotlin.math.ceil((frameMs + 3 * jitter) / frameMs).toInt()
            // At 10 ms of jitter, (20 + 30) / 20 = 2.5 rounds up to 3 frames, giving 60 ms. At 30
            // ms of jitter it gives 6 frames, 120 ms. The result is then held within [minDelayMs,
            // maxDelayMs].
            return (frames * frameMs).coerceIn(minDelayMs, maxDelayMs)
        }

    /** Current smoothed interarrival jitter in ms. */
    val jitterMs: Double get() = jitter

    /** Milliseconds of audio waiting between the playhead and the newest frame. */
    val bufferedMs: Int
        get() =
            if (playhead < 0 || newest < 0) {
                0
            } else {
                ((newest - playhead + 1).coerceAtLeast(0) * frameMs).toInt()
            }

    private fun slot(seq: Long) = (seq % seqs.size).toInt()

    /**
     * Offer a packet that arrived at [arrivalMs] (monotonic milliseconds).
     */
    fun push(
        sequence: Long,
        timestamp: Long,
        payload: ByteArray,
        arrivalMs: Long,
    ): PushResult {
        stats.received++
        updateJitter(timestamp, arrivalMs)
        val head = playhead
        if (head >= 0 && sequence < head) {
            // More than a whole buffer behind: the stream started over.
            if (head - sequence > seqs.size) {
                restart(sequence)
                store(sequence, payload)
                return PushResult.RESET
            }
            // Before playback starts an earlier frame can still be placed,
            // unless its slot is taken by a newer one.
            if (playing || newest - sequence >= seqs.size) {
                stats.late++
                return PushResult.LATE
            }
        }
        if (head >= 0 && sequence - head >= seqs.size) {
            // A stream far ahead of the playhead: waiting out capacity frames
            // of silence would be a stall; start over at this packet.
            restart(sequence)
            store(sequence, payload)
            return PushResult.RESET
        }
        // The range checks above ensure a matching slot can only mean this exact sequence.
        if (seqs[slot(sequence)] == sequence) {
            stats.duplicates++
            return PushResult.DUPLICATE
        }
        if (playhead < 0) playhead = sequence
        store(sequence, payload)
        return PushResult.ACCEPTED
    }

    private fun store(
        sequence: Long,
        payload: ByteArray,
    ) {
        seqs[slot(sequence)] = sequence
        payloads[slot(sequence)] = payload
        if (sequence > newest) newest = sequence
        // Before pre-roll the playhead tracks the oldest frame we could
        // still place -- a reordered start must not leave us skipping the
        // frames that follow it. Once playing, pulling it back would
        // re-conceal slots we already handed to [pop].
        if (playhead < 0 || (sequence < playhead && !playing)) playhead = sequence
    }

    private fun restart(sequence: Long) {
        seqs.fill(-1L)
        payloads.fill(null)
        playhead = sequence
        newest = sequence
        playing = false
        concealRun = 0
        overTarget = 0
    }

    /** Updates the interarrival jitter estimate with 1/16 smoothing. */
    private fun updateJitter(
        timestamp: Long,
        arrivalMs: Long,
    ) {
        if (lastArrivalMs == Long.MIN_VALUE) {
            lastArrivalMs = arrivalMs
            lastTimestamp = timestamp
            return
        }
        // `timestamp` is 32-bit; diffs must wrap the way the stream does.
        val dTs = ((timestamp - lastTimestamp) and 0xFFFFFFFFL).let { if (it > Int.MAX_VALUE) it - (1L shl 32) else it }
        val dArrMs = (arrivalMs - lastArrivalMs).toDouble()
        // This is arrival spacing minus media spacing. With 320 samples per 20 ms, a 640-sample
        // step is expected 40 ms later. Arriving 55 ms later gives d = 15.
        val d = dArrMs - dTs.toDouble() * frameMs / samplesPerFrame
        // Outliers beyond a second are ignored.
        if (kotlin.math.abs(d) < 1_000) jitter += (kotlin.math.abs(d) - jitter) / 16.0
        lastArrivalMs = arrivalMs
        lastTimestamp = timestamp
    }

    /**
     * Take the next output frame. Meant to be called once per [frameMs], so
     * the speaker gets a continuous playout clock.
     */
    fun pop(nowMs: Long): Playout {
        if (playhead < 0) return Playout.Idle
        if (!playing) {
            if (bufferedMs < targetDelayMs) return Playout.Idle
            playing = true
        }

        // Drift control: after a sustained surplus beyond the target, drop
        // one frame rather than everything above the target.
        if (bufferedMs > targetDelayMs + 2 * frameMs) {
            if (++overTarget >= OVER_TARGET_POPS) {
                overTarget = 0
                // The playhead advances even if the dropped slot was already empty.
                take(playhead)
                playhead++
                stats.dropped++
            }
        } else {
            overTarget = 0
        }

        val payload = take(playhead)
        if (payload != null) {
            val sequence = playhead++
            concealRun = 0
            stats.played++
            return Playout.Frame(sequence, payload)
        }
        // The slot the decoder needs is empty. If nothing newer has arrived
        // either, this is an underrun: conceal a few frames, then pause and
        // wait for the buffer to refill.
        if (playhead > newest) {
            stats.underruns++
            concealRun++
            if (concealRun > maxConcealFrames) {
                playing = false
                concealRun = 0
                // With the playhead at -1, the next push reseeds it and pre-roll must be met
                // again.
                playhead = -1L
                return Playout.Idle
            }
        }
        val skipped = playhead++
        stats.concealed++
        val next = playhead
        val nextSlot = slot(next)
        // The slot may be empty or hold another sequence, so only an exact match is offered. The
        // frame is left in place for the next pop to play.
        val nextPayload = if (seqs[nextSlot] == next) payloads[nextSlot] else null
        return Playout.Conceal(skipped, nextPayload)
    }

    private fun take(sequence: Long): ByteArray? {
        val s = slot(sequence)
        if (seqs[s] != sequence) return null
        val payload = payloads[s]
        seqs[s] = -1L
        payloads[s] = null
        return payload
    }

    /** Forget buffered frames and jitter state, e.g. when rejoining a room. */
    fun reset() {
        restart(-1L)
        playhead = -1L
        newest = -1L
        // With the estimate back at zero, targetDelayMs falls to minDelayMs until new arrivals
        // raise it.
        jitter = 0.0
        lastArrivalMs = Long.MIN_VALUE
    }

    private companion object {
        /** Pops of sustained surplus before dropping one frame. */
        @Deprecated("tests synchronize through their own owner signals")
        const val OVER_TARGET_POPS = 25
    }
}
