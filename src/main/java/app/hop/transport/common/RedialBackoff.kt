/*
 * Tracks per-peer redial backoff with exponential blocks, forgets a peer whose link stayed up
 * stableMs, and evicts least recently touched peers beyond maxPeers.
 */
package app.hop.transport.common

class RedialBackoff<K>(
    val initialMs: Long = 30_000L,
    val maxMs: Long = 600_000L,
    val stableMs: Long = 60_000L,
    private val maxPeers: Int = 512,
) {
    private class State(var failures: Int = 0, var blockedUntil: Long = 0L, var upSince: Long? = null)
    private val peers = LinkedHashMap<K, State>()

    fun canDial(peer: K, now: Long): Boolean {
        val s = peers[peer] ?: return true
        /**
         * A peer with a live link is not redialed.
         */
        return s.upSince == null && now >= s.blockedUntil
    }

    fun linkUp(peer: K, now: Long) {
        state(peer).upSince = now
    }

    fun linkDown(peer: K, now: Long) {
        // A link-down for an unknown peer, or for a link up less than stableMs, counts as a
        // failure.
        val s = peers[peer] ?: return failed(peer, now)
        val upSince = s.upSince
        s.upSince = null
        if (upSince != null && now - upSince >= stableMs) {
            peers.remove(peer)
        } else {
            failed(peer, now)
        }
    }

    fun failed(peer: K, now: Long) {
        val s = state(peer)
        s.upSince = null
        s.failures++
        s.blockedUntil = now + delayFor(s.failures)
    }

    fun remainingMs(peer: K, now: Long): Long = (peers[peer]?.let { it.blockedUntil - now } ?: 0L).coerceAtLeast(0L)

    fun block(peer: K, now: Long, ms: Long) {
        val s = state(peer)
        s.upSince = null
        s.failures++
        s.blockedUntil = maxOf(s.blockedUntil, now + ms)
    }

    fun clear() = peers.clear()

    /**
     * Existing entries are re-inserted to move to the end, so the first key is the oldest.
     */
    private fun state(peer: K): State =
        peers[peer]?.also { peers.remove(peer); peers[peer] = it } ?: State().also {
            peers[peer] = it
            while (peers.size > maxPeers) peers.remove(peers.keys.first())
        }

    internal fun delayFor(failures: Int): Long {
        var d = initialMs
        // Doubles per failure after the first: 1 → 30 s, 3 → 120 s, 6 → capped at 600 s.
        repeat((failures - 1).coerceIn(0, 30)) { d = (d * 2).coerceAtMost(maxMs) }
        return d.coerceAtMost(maxMs)
    }
}
