package app.hop.transport.lan

/**
 * A strictly serial queue for resolving discovered LAN peers: services are resolved one
 * at a time, in the order they were added.
 *
 * This class owns only the ORDERING and the TIMEOUT; the resolve itself is injected,
 * so the queue can be reasoned about apart from the Android framework:
 *
 *  - The timeout keeps one resolve that never calls back from wedging the queue; the
 *    deadline fires on its own, whatever the resolve does.
 *  - Every dequeue is a new generation, and a result or timeout from an old generation
 *    is dropped, so neither a late result nor a deadline left armed across a completion
 *    can ever resolve an unrelated service.
 *  - A per-service failure count re-enqueues the SAME service after a backoff, up to
 *    `maxAttempts` attempts in all.
 *  - `schedule` is injected rather than handled with a Handler, for the same reason.
 */
class ResolveQueue<S>(
    private val keyOf: (S) -> String,
    /** Start resolving [service]; call `done(ok)` exactly once when it calls back. May call `done` synchronously on failure. */
    private val start: (S, (Boolean) -> Unit) -> Unit,
    /** Run [block] on the resolve thread after [delayMs]. */
    private val schedule: (delayMs: Long, block: () -> Unit) -> Unit,
    private val maxAttempts: Int = 4,
    private val retryDelayMs: Long = 1_000,
    private val timeoutMs: Long = 15_000,
) {
    private class Item<S>(val service: S, val key: String, val attempt: Int)

    private val lock = Any()
    private val pending = ArrayDeque<Item<S>>()
    private val known = HashSet<String>()
    private var active: Item<S>? = null
    // bumped on every dequeue: a result or timeout carrying a stale generation is dropped
    private var generation = 0L
    // bumped on clear(): a retry scheduled before a clear must not re-enqueue afterwards
    private var epoch = 0L

    /** Resolve [service], unless it is already pending, active, or waiting for a retry. */
    fun add(service: S) {
        synchronized(lock) {
            val key = keyOf(service)
            // known.add is false for a key already pending, active or waiting for a retry, so a
            // duplicate add is dropped here.
            if (!known.add(key)) return
            pending.addLast(Item(service, key, 0))
        }
        drain()
    }

    /** Forget everything and arm a new epoch. Returns the epoch that was current before the clear. */
    fun clear(): Long = synchronized(lock) {
        pending.clear()
        known.clear()
        active = null
        // Bumping generation while clearing active turns any in-flight callback or timeout of the
        // old item into a stale no-op.
        generation++
        epoch++
    }

    /** Services that are pending, active, or waiting for a retry. */
    val size: Int get() = synchronized(lock) { known.size }

    private fun drain() {
        val item: Item<S>
        val gen: Long
        synchronized(lock) {
            // Only one resolve is in flight at a time; the next starts from finish.
            if (active != null) return
            item = pending.removeFirstOrNull() ?: return
            active = item
            gen = ++generation
        }
        var done = false
        // Exactly once, however done() and the timeout race.
        val finish: (Boolean) -> Unit = { ok ->
            val first = synchronized(lock) { val d = done; done = true; d.not() }
            if (first) finish(item, gen, ok)
        }
        // Without its own deadline, one resolve that calls back neither way would wedge
        // every resolve behind it.
        schedule(timeoutMs) { finish(false) }
        try {
            // A synchronous done(false) re-enters finish and may start the next item before start
            // returns.
            start(item.service, finish)
        } catch (e: Throwable) {
            // start may throw synchronously; count that as a failed attempt.
            finish(false)
        }
    }

    private fun finish(item: Item<S>, gen: Long, ok: Boolean) {
        synchronized(lock) {
            // Compared by identity, not key: a retry of the same key is a different Item.
            if (gen != generation || active !== item) return // stale callback or timeout
            active = null
            // With maxAttempts = 4, attempts 0 to 3 run, with backoffs of 1000, 2000 and 4000 ms
            // between them.
            if (!ok && item.attempt + 1 < maxAttempts) {
                // Exponential backoff, retrying the SAME service.
                val retry = Item(item.service, item.key, item.attempt + 1)
                val ep = epoch
                // The key stays in known during the backoff, so add() of the same service is
                // ignored until this retry settles.
                schedule(retryDelayMs shl item.attempt) {
                    val readd = synchronized(lock) {
                        // A clear() since scheduling, or a service no longer known, drops the retry.
                        if (epoch != ep || item.key !in known) false else {
                            pending.addLast(retry)
                            true
                        }
                    }
                    if (readd) drain()
                }
            } else {
                // Resolved, or retries exhausted: forget it, so a later add() resolves it again.
                known.remove(item.key)
            }
        }
        // Runs whether or not a retry was scheduled, so other pending items resolve during a
        // backoff.
        drain()
    }
}
