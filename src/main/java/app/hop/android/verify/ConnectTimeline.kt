package app.hop.android.verify

/**
 * The timeline of one connection animation.
 *
 * Pure: phases and progress are a function of elapsed time only, so the choreography
 * is tested without running any animation. With reduced motion every phase is zero long.
 */
class ConnectTimeline(val reduced: Boolean, val fromMerge: Boolean = false) {

    enum class Phase { APPROACH, MERGE, LINK, SETTLED }

    /**
     * Entering from the merge skips the approach, so the haptic falls at 0 ms.
     */
    private val approach = if (reduced || fromMerge) 0L else APPROACH_MS
    private val merge = if (reduced) 0L else MERGE_MS
    private val link = if (reduced) 0L else LINK_MS

    /** The moment all phases are done and the animation rests. */
    val settledAtMs: Long = approach + merge + link

    /** The haptic lands at the end of the approach. */
    val hapticAtMs: Long = approach

    fun phase(ms: Long): Phase = when {
        ms < approach -> Phase.APPROACH
        ms < approach + merge -> Phase.MERGE
        ms < approach + merge + link -> Phase.LINK
        else -> Phase.SETTLED
    }

    /** 0..1 inside the current phase; constant 1 once settled. */
    fun progress(ms: Long): Float {
        val t = ms.coerceAtLeast(0L)
        // A zero-length phase is never entered, since t is never negative and each bound is
        // strict, so none of these divisions is by zero.
        return when (phase(t)) {
            Phase.APPROACH -> t.toFloat() / approach
            Phase.MERGE -> (t - approach).toFloat() / merge
            Phase.LINK -> (t - approach - merge).toFloat() / link
            Phase.SETTLED -> 1f
        }.coerceIn(0f, 1f)
    }

    /** The caption fades in from the middle of the merge phase, not on a timer of its own. */
    fun textAlpha(ms: Long): Float {
        if (reduced) return 1f
        // The fade starts 700 + 280 / 2 = 840 ms in and is full at 840 + 420 = 1260 ms. Before the
        // start the value is negative and clamps to 0.
        return ((ms - (approach + merge / 2)).toFloat() / TEXT_FADE_MS).coerceIn(0f, 1f)
    }

    /** Whether a haptic is due between two frames (crossed exactly once per run). */
    fun hapticDue(previousMs: Long, ms: Long): Boolean =
        previousMs < hapticAtMs && ms >= hapticAtMs

    /**
     * Whether the canvas should keep invalidating: while looping, or until the animation
     * has settled. False when reduced motion suppresses the gesture.
     */
    fun needsFrames(ms: Long, loops: Boolean): Boolean =
        !reduced && (loops || ms < settledAtMs)

    companion object {
        // At full motion the animation settles at 700 + 280 + 900 = 1880 ms.
        const val APPROACH_MS = 700L
        const val MERGE_MS = 280L
        const val LINK_MS = 900L
        const val TEXT_FADE_MS = 420L
    }
}
