package app.hop.core.voice

/**
 * Replay suppression over one frame counter.
 *
 * Suppress any counter already accepted, or too old to track. Reordering within
 * the window is accepted; re-delivery is not.
 */
class ReplayWindow {
    /** Highest counter accepted, or -1 before the first frame. */
    private var highest = -1L

    /** Bit `i` set means `highest - i` has been accepted. */
    private var bits = 0L

    /** False means already seen, or too old to tell. */
    fun mayAccept(seq: Long): Boolean {
        if (seq < 0) return false
        if (seq > highest) return true
        val behind = highest - seq
        // With highest 100, seq 36 is 64 behind and refused, while seq 37 is checked against bit
        // 63.
        if (behind >= SIZE) return false
        return (bits ushr behind.toInt()) and 1L == 0L
    }

    /** Record that a frame authenticated. Call only after it opens. */
    fun accept(seq: Long) {
        if (seq > highest) {
            val ahead = seq - highest
            // Kotlin shifts use only the low 6 bits, so shl 64 would clear nothing. A jump of 64
            // or more starts a fresh window instead.
            bits = if (ahead >= SIZE) 1L else (bits shl ahead.toInt()) or 1L
            highest = seq
        } else {
            bits = bits or (1L shl (highest - seq).toInt())
        }
    }

    companion object {
        const val SIZE: Int = 64
    }
}
