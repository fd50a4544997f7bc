package app.hop.android.share

import java.util.Locale

object ShareFlow {

    /** The Wi-Fi quick-connect window: 15 minutes. */
    const val WINDOW_MS: Long = 15 * 60 * 1000L

    /** Lifecycle phase of a share session. */
    enum class Phase {
        IDLE,
        STARTING,
        SERVING,
        FAILED,
        TIMED_OUT,
    }

    /** Maps the service phase (+ whether a Wi-Fi step is available + which step was reached) to what to render. */
    fun view(
        phase: Phase,
        hasNetworkStep: Boolean,
        picked: WifiStep?,
    ): ShareView = when (phase) {
        Phase.STARTING -> ShareView.Starting
        // Without a Wi-Fi step only LINK exists (rung 1); with one, rung 2 starts at NETWORK until
        // a step is picked.
        Phase.SERVING -> if (!hasNetworkStep) {
            ShareView.Serving(WifiStep.LINK, steps = 1)
        } else {
            ShareView.Serving(picked ?: WifiStep.NETWORK, steps = 2)
        }
        // Idle, failed and timed-out sessions all fall back to the choose screen.
        Phase.IDLE,
        Phase.FAILED,
        Phase.TIMED_OUT,
        -> ShareView.Choose
    }

    /** One step forward; stepping from NETWORK lands on LINK. */
    fun next(step: WifiStep): WifiStep = when (step) {
        WifiStep.NETWORK -> WifiStep.LINK
        WifiStep.LINK -> WifiStep.LINK // final — next is inert; callers must not advance past it.
    }

    /**
     * One step back from the scan screen to the previous rung, or null if there is nothing to go back to
     * (so back exits the flow).
     */
    fun back(step: WifiStep, hasNetworkStep: Boolean): WifiStep? = when (step) {
        // Back from LINK reaches NETWORK only when that step exists; otherwise null exits the
        // flow.
        WifiStep.LINK -> if (hasNetworkStep) WifiStep.NETWORK else null
        WifiStep.NETWORK -> null
    }

    /** Whole seconds left in the window at [now]; floors at 0 once past. The `+999` rounds partial seconds up. */
    fun secondsLeft(deadline: Long, now: Long): Long =
        ((deadline - now + 999) / 1000).coerceAtLeast(0L)

    /** `m:ss` countdown text (e.g. `"4:58"`). */
    fun countdown(secondsLeft: Long): String {
        val s = secondsLeft.coerceAtLeast(0L)
        // Locale.ROOT keeps ASCII digits on every device locale; 298 seconds formats as "4:58".
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }

    /** Fraction of the window remaining in 0..1. */
    fun fractionLeft(deadline: Long, now: Long, window: Long = WINDOW_MS): Float {
        if (window <= 0) return 0f
        // Past deadlines go negative and clamp to 0, and deadlines beyond the window clamp to 1;
        // 450000 ms left of 900000 gives 0.5.
        return ((deadline - now).toFloat() / window.toFloat()).coerceIn(0f, 1f)
    }

    /** The remaining minutes, rounded up — `ceil(secondsLeft / 60)`, with negative input treated as 0. */
    fun minutesLeft(secondsLeft: Long): Long = (secondsLeft.coerceAtLeast(0L) + 59) / 60

    /** Whether a brief celebration should fire: true whenever the count grows. */
    fun celebrate(previous: Int, now: Int): Boolean = now > previous

    /** Whether the developer loopback option is visible: only on debug builds with [devMode] enabled. */
    fun showLoopback(debugBuild: Boolean, devMode: Boolean): Boolean = debugBuild && devMode
}
