package app.hop.core.voice

import kotlin.math.min

/**
 * Slows online guessing of a room password.
 *
 * Each source may make [perSourceAttempts] joins per [windowMs], and that many
 * failures in a row lock it out for [baseLockoutMs], doubling with each lockout
 * up to [maxLockoutMs]. Attempts also draw on a room-wide budget of
 * [roomFailureBurst] tokens refilled at [roomFailuresPerMinute]; a successful
 * join returns one. After [roomFailureCap] failures every attempt is refused.
 *
 * Keyed on the source as the caller names it, so a source that keeps changing
 * its address is held back only by the room-wide limits.
 */
class JoinGuessLimiter(
    /**
     * How many joins a source may make in [windowMs], and how many failures in a
     * row lock it out.
     */
    val perSourceAttempts: Int = 5,
    val windowMs: Long = 60_000,
    /** First lockout. Doubles with each one earned. */
    val baseLockoutMs: Long = 60_000,
    val maxLockoutMs: Long = 60 * 60_000,
    /**
     * Joins a room will absorb per minute, and the burst that may be spent at
     * once.
     */
    val roomFailureBurst: Int = 20,
    val roomFailuresPerMinute: Int = 10,
    /**
     * Failed joins *since the room (re)opened* after which every attempt is
     * refused.
     */
    val roomFailureCap: Int = 500,
    /**
     * How many sources we will remember at once. At the cap, the least recently
     * touched source is forgotten.
     */
    private val maxTrackedSources: Int = 4096,
) {
    /** Per-source sliding window and consecutive-failure streak. */
    private class SourceState {
        val attempts = ArrayDeque<Long>()
        var failuresInRow = 0
        var lockouts = 0
        var lockedUntil = Long.MIN_VALUE
    }

    private val sources = LinkedHashMap<String, SourceState>()
    private var tokens: Double = roomFailureBurst.toDouble()
    private var refilledAt = Long.MIN_VALUE
    private var totalFailures = 0

    /** How many failed joins have counted against this room, since it opened. */
    val failures: Int get() = totalFailures

    /** True once [roomFailureCap] failed joins have counted against the room. */
    val exhausted: Boolean get() = totalFailures >= roomFailureCap

    /**
     * Removing and reinserting moves the source to the end of the insertion order, so keys.first()
     * is the least recently touched.
     */
    private fun state(source: String): SourceState =
        sources.remove(source)?.also { sources[source] = it } ?: SourceState().also {
            sources[source] = it
            // An evicted source loses its streak and lockout, and returns with a fresh state.
            while (sources.size > maxTrackedSources) sources.remove(sources.keys.first())
        }

    /** Top the failure budget back up for the time since it was last touched. */
    private fun refill(now: Long) {
        // The first call, or a clock that went backwards, only sets the base time and earns
        // nothing.
        if (refilledAt == Long.MIN_VALUE || now < refilledAt) {
            refilledAt = now
            return
        }
        // 30 s at 10 per minute earns 5 tokens, capped at roomFailureBurst.
        val earned = (now - refilledAt) * roomFailuresPerMinute / 60_000.0
        tokens = min(roomFailureBurst.toDouble(), tokens + earned)
        refilledAt = now
    }

    /**
     * Is this source locked out right now, and for how much longer?
     * Records nothing.
     */
    fun lockedFor(
        source: String,
        now: Long,
    ): Long =
        when {
            exhausted -> maxLockoutMs
            else -> sources[source]?.lockedUntil?.let { if (now < it) it - now else 0L } ?: 0L
        }

    /**
     * Is this source allowed to try now? Returns 0 if so, else how long to wait.
     * Side effect: records the attempt when allowed.
     */
    fun tryAttempt(
        source: String,
        now: Long,
    ): Long {
        if (exhausted) return maxLockoutMs
        val state = state(source)
        // A locked-out attempt is neither recorded nor charged a token.
        if (now < state.lockedUntil) return state.lockedUntil - now
        while (state.attempts.isNotEmpty() && now - state.attempts.first() >= windowMs) {
            state.attempts.removeFirst()
        }
        if (state.attempts.size >= perSourceAttempts) {
            // If the oldest of five attempts was at 0 with a 60 s window, the wait at 45 s is 15
            // s.
            return (state.attempts.first() + windowMs - now).coerceAtLeast(1)
        }
        refill(now)
        if (tokens < 1.0) {
            // 0.4 tokens at 10 per minute wait (1 - 0.4) * 6000 = 3600 ms.
            return ((1.0 - tokens) * 60_000.0 / roomFailuresPerMinute).toLong().coerceAtLeast(1)
        }
        // Every allowed attempt spends a token, failed or not. succeeded gives one back.
        tokens -= 1.0
        state.attempts.addLast(now)
        return 0
    }

    /**
     * Record a failed join, and return how long to make this source wait before
     * the host answers it. Also counts against the room.
     */
    fun failed(
        source: String,
        now: Long,
    ): Long {
        // This counts toward roomFailureCap, even for a source being evicted or locked.
        totalFailures++
        val state = state(source)
        state.failuresInRow++
        if (state.failuresInRow < perSourceAttempts) return 0
        state.failuresInRow = 0
        // Doubling is clamped well inside Long range: `shl` wraps silently, and a
        // negative `lockedUntil` would make the source look permanently free.
        val ms = (baseLockoutMs shl state.lockouts.coerceAtMost(20)).coerceAtMost(maxLockoutMs)
        state.lockouts++
        state.lockedUntil = now + ms
        return ms
    }

    /**
     * A good join resets the source's failure streak and lockout doubling, and
     * returns a token to the room.
     */
    fun succeeded(
        source: String,
        now: Long,
    ) {
        refill(now)
        tokens = min(roomFailureBurst.toDouble(), tokens + 1.0)
        state(source).apply {
            failuresInRow = 0
            lockouts = 0
        }
    }

    /** Forget everything. */
    fun reset() {
        sources.clear()
        totalFailures = 0
        tokens = roomFailureBurst.toDouble()
        refilledAt = Long.MIN_VALUE
    }
}
