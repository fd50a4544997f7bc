/*
 * Limits a rate by holding up to capacity tokens that refill continuously with elapsed clock time;
 * canAcquire refills and checks, and tryAcquire also spends one token.
 */
package app.hop.mesh

import app.hop.core.model.Clock

/** Simple token bucket: `capacity` burst, refilled at `refillPerSecond`. */
class TokenBucket(
    private val capacity: Int,
    private val refillPerSecond: Double,
    private val clock: Clock
) {
    private var tokens = capacity.toDouble()
    private var last = clock.nowMillis()

    fun tryAcquire(): Boolean {
        if (!canAcquire()) return false
        tokens -= 1.0
        return true
    }

    fun canAcquire(): Boolean {
        val now = clock.nowMillis()
        if (now > last) {
            // For example, 500 ms elapsed at 4 per second adds 2.0 tokens, capped at capacity.
            tokens = minOf(capacity.toDouble(), tokens + (now - last) * refillPerSecond / 1000.0)
            last = now
        }
        return tokens >= 1.0
    }
}
