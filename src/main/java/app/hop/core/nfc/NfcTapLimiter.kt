package app.hop.core.nfc

import kotlin.collections.ArrayDeque

/**
 * One tap at a time, with a gap after each, and a ceiling per minute.
 */
class NfcTapLimiter(private val clock: () -> Long) {

    companion object {
        const val GAP_MS = 1500L
        const val MAX_PER_MINUTE = 12
    }

    private var busy = false
    /**
     * Halved so that now - lastEnd cannot overflow, and the first tap always clears the gap.
     */
    private var lastEnd = Long.MIN_VALUE / 2
    private val starts = ArrayDeque<Long>()

    /** True if a tap may start now.  When true, it is counted. */
    fun tryStart(): Boolean {
        val now = clock()
        // Drop starts older than a minute, or later than now if the clock went back.
        while (starts.isNotEmpty() && (now - starts.first() >= 60_000 || starts.first() > now)) {
            starts.removeFirst()
        }
        // A refused attempt is not recorded, so it does not count toward the per-minute ceiling.
        if (busy || now - lastEnd < GAP_MS || starts.size >= MAX_PER_MINUTE) {
            return false
        }
        busy = true
        starts.addLast(now)
        return true
    }

    /** The tap that was started ended, however it ended. */
    fun finished() {
        busy = false
        // The gap runs from the end of a tap: one ending at 10000 allows the next from 11500.
        lastEnd = clock()
    }
}
