package app.hop.transport.tcp

import kotlin.random.Random

class ReconnectBackoff(
    val initialMs: Long = 1_000,
    val maxMs: Long = 60_000,
    val jitter: Double = 0.2,
    /** A connection must hold this long before its eventual loss counts as the link coming back. */
    val stableMs: Long = 30_000,
    private val random: () -> Double = { Random.nextDouble() },
) {
    init {
        // Capping jitter at 0.5 keeps the factor in delayFor within 0.5 to 1.5.
        require(initialMs > 0 && maxMs >= initialMs && jitter in 0.0..0.5 && stableMs >= 0) { "bad backoff" }
    }

    var failures = 0
        private set

    /** A dial attempt may start at this instant. */
    var nextAt = 0L
        private set

    private var upSince: Long? = null

    /** Whether a dial may start now. Refuses while a connection is up. */
    fun due(now: Long): Boolean = upSince == null && now >= nextAt

    /** Milliseconds until [due] turns true. Zero while a connection is up. */
    fun remainingMs(now: Long): Long =
        if (upSince != null) 0 else (nextAt - now).coerceAtLeast(0)

    /** A dial attempt failed: back off further (capped) before the next one. */
    fun failed(now: Long) {
        upSince = null
        failures += 1
        nextAt = now + delayFor(failures)
    }

    /**
     * The dial succeeded. The link counts as recovered only once [stableMs] has passed
     * without it dropping.
     */
    fun connected(now: Long) {
        upSince = now
    }

    /**
     * A connection ended. One that held for [stableMs] was a working link that broke: wiping the
     * streak keeps a later outage's first retry at [initialMs]. Otherwise it counts as a failure.
     */
    fun lost(now: Long) {
        val up = upSince
        upSince = null
        // With stableMs 30000, a connection made at 0 and lost at 30000 wipes the streak; one lost
        // at 29999 counts as a failure.
        if (up != null && now - up >= stableMs) {
            failures = 0
            nextAt = now
        } else {
            failed(now)
        }
    }

    /** Clear the failure streak; a dial may start at [now]. */
    fun reset(now: Long) {
        failures = 0
        nextAt = now
    }

    /** Pre-jitter delay after the `n`th consecutive failure. */
    fun baseDelayFor(failures: Int): Long {
        var delay = initialMs
        // Doubling from 1000 with a 60000 cap, failures 1 to 7 give 1000, 2000, 4000, 8000, 16000,
        // 32000, 60000. Capping at every step keeps delay from overflowing. Zero or fewer failures
        // give initialMs.
        for (i in 0 until (failures - 1).coerceIn(0, 40)) {
            delay = (delay * 2).coerceAtMost(maxMs)
        }
        return delay.coerceAtMost(maxMs)
    }

    /** The jittered delay actually applied: the base times a uniform factor in 1.0 +/- jitter. */
    internal fun delayFor(failures: Int): Long {
        val base = baseDelayFor(failures)
        val factor = 1.0 - jitter + 2 * jitter * random().coerceIn(0.0, 1.0)
        // With jitter 0.2 the factor is 0.8 to 1.2, so a 60000 base can reach 72000 before this
        // cap.
        return (base * factor).toLong().coerceIn(1, maxMs)
    }
}
