/*
 * Allows at most max starts per sliding windowMs; callers check waitMs, then record each start.
 */
package app.hop.transport.common

class StartRateLimiter(
    private val max: Int = 4,
    private val windowMs: Long = 30_000L,
) {
    private val starts = ArrayDeque<Long>()

    fun waitMs(now: Long): Long {
        while (starts.isNotEmpty() && now - starts.first() >= windowMs) starts.removeFirst()
        if (starts.size < max) return 0L
        // E.g. starts at 0, 5, 10, 20 s and now 25 s gives 5 s.
        return (starts.first() + windowMs - now).coerceAtLeast(1L)
    }

    fun started(now: Long) {
        starts.addLast(now)
    }

    fun recent(now: Long): Int {
        waitMs(now)
        return starts.size
    }
}
