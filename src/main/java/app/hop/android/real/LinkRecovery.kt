/*
 * Turns connectivity events into a Plan of relay, LAN and radio actions, and rate-limits restarts
 * of named components. plan merges bursts of similar events through a timestamp per group in
 * lastRun. restartDue keeps per-id failure counts and next-allowed times, with gaps growing by
 * delayFor. Both keep mutable maps and no locking, and both take the caller's clock.
 */
package app.hop.android.real

class LinkRecovery(
    private val minGapMs: Long = 3_000,
    private val restartInitialMs: Long = 10_000,
    private val restartMaxMs: Long = 300_000,
    private val stableMs: Long = 120_000
) {
    enum class Trigger {
        FOREGROUND,
        SCREEN_ON,
        USER_PRESENT,
        NETWORK_AVAILABLE,
        NETWORK_CHANGED,
        NETWORK_UNBLOCKED,
        WATCHDOG,
        PUSH,
        PERIODIC
    }

    data class Plan(
        val probeRelay: Boolean = false,
        val kickRelay: Boolean = false,
        val redialRelay: Boolean = false,
        val refreshLan: Boolean = false,
        val checkRadios: Boolean = false
    )

    /**
     * Last accepted time for each coalescing group.
     */
    private val lastRun = HashMap<String, Long>()

    fun plan(trigger: Trigger, nowMs: Long): Plan? {
        // Triggers sharing a key are coalesced within minGapMs.
        val coalesceKey = when (trigger) {
            Trigger.FOREGROUND, Trigger.SCREEN_ON, Trigger.USER_PRESENT, Trigger.WATCHDOG, Trigger.PUSH -> "wake"
            Trigger.NETWORK_AVAILABLE, Trigger.NETWORK_UNBLOCKED -> "network"
            // These two triggers are never suppressed.
            Trigger.NETWORK_CHANGED, Trigger.PERIODIC -> null
        }
        if (coalesceKey != null) {
            val last = lastRun[coalesceKey]
            // A suppressed trigger does not move the window: with minGapMs 3000, a wake at 1000
            // and another at 3500 give null. A negative gap also passes.
            if (last != null && nowMs - last in 0 until minGapMs) return null
            lastRun[coalesceKey] = nowMs
        }
        return when (trigger) {
            Trigger.FOREGROUND, Trigger.SCREEN_ON, Trigger.USER_PRESENT, Trigger.WATCHDOG, Trigger.PUSH ->
                Plan(probeRelay = true, kickRelay = true, checkRadios = true)
            Trigger.NETWORK_AVAILABLE, Trigger.NETWORK_UNBLOCKED ->
                Plan(probeRelay = true, kickRelay = true, checkRadios = true, refreshLan = true)
            Trigger.NETWORK_CHANGED ->
                Plan(redialRelay = true, refreshLan = true, checkRadios = true)
            Trigger.PERIODIC ->
                Plan(checkRadios = true)
        }
    }

    // Exponential backoff: restartInitialMs doubled per extra failure, capped at restartMaxMs.
    internal fun delayFor(failures: Int): Long {
        var delay = restartInitialMs
        // The shift count is clamped to 0..30, so failures of zero or less give restartInitialMs.
        // With the defaults, 3 failures give 40000 and 6 give 300000, since 320000 is capped.
        repeat((failures - 1).coerceIn(0, 30)) { delay = (delay * 2).coerceAtMost(restartMaxMs) }
        // The cap still holds when restartInitialMs is already above restartMaxMs.
        return delay.coerceAtMost(restartMaxMs)
    }

    private class Restarts(var failures: Int = 0, var nextAt: Long = 0, var lastAt: Long? = null)

    private val restarts = HashMap<String, Restarts>()

    fun restartDue(id: String, healthy: Boolean, nowMs: Long): Boolean {
        val state = restarts.getOrPut(id) { Restarts() }
        if (healthy) {
            val lastAt = state.lastAt
            // Counters reset only after a healthy report at least stableMs after the last restart.
            if (lastAt != null && nowMs - lastAt >= stableMs) {
                state.failures = 0
                state.nextAt = 0
                state.lastAt = null
            }
            return false
        }
        /**
         * An unhealthy id waits until nextAt before another restart is granted.
         */
        if (nowMs < state.nextAt) return false
        state.failures += 1
        state.lastAt = nowMs
        /**
         * Each granted restart pushes the next one further out, following delayFor.
         */
        state.nextAt = nowMs + delayFor(state.failures)
        return true
    }

    fun restartCount(id: String): Int = restarts[id]?.failures ?: 0
}
