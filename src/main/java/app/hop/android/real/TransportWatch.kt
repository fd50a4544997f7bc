package app.hop.android.real

/**
 * Decides which available transports should be restarted because they are not running,
 * with at most one restart per [minIntervalMs].
 */
class TransportWatch(
    // Minimum time between two restarts.
    private val minIntervalMs: Long = 10_000L,
) {
    private var lastRestartMs: Long? = null

    // Transports we started and still count as running.
    private var running: Set<String> = emptySet()

    /** Record what the backend started. */
    fun started(available: Set<String>) { running = available }

    /**
     * Which of these transports should be restarted now: those in [available] not counted as
     * running. Returns nothing if the last restart was less than [minIntervalMs] ago; otherwise
     * all of [available] is counted as running from here on.
     */
    fun check(available: Set<String>, nowMs: Long): Set<String> {
        // Transports that are no longer available are forgotten, so they count as dead when they
        // return.
        running = running.intersect(available)
        val dead = available - running
        if (dead.isEmpty()) return emptySet()
        val last = lastRestartMs
        // During the cooldown the dead ones are not marked running, so a later check returns them.
        // With 10_000 ms, after a restart at 0, a check at 9_999 returns nothing and one at 10_000
        // returns them.
        if (last != null && nowMs - last < minIntervalMs) return emptySet()
        lastRestartMs = nowMs
        // Restarts are assumed to succeed. A transport that fails to come back stays counted as
        // running while it remains available.
        running = available
        return dead
    }
}
