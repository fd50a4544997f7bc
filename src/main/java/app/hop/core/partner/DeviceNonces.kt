package app.hop.core.partner

import app.hop.core.model.toHex

/**
 * Remembers recently seen (subject key, nonce) pairs to detect replays, for
 * 15 minutes and up to [capacity] entries.
 */
internal class DeviceNonces(private val capacity: Int = 100_000) {
    // Insertion-ordered by time: expiry pops from the front, not a scan of all.
    private val seen = LinkedHashMap<String, Long>()

    /** Records the nonce.  False is a replay. */
    fun firstUse(subjectKey: ByteArray, nonce: ByteArray, now: Long): Boolean {
        val expired = seen.entries.iterator()
        while (expired.hasNext()) {
            val (_, since) = expired.next()
            // Stops at the first entry still within 15 minutes; this is correct only while
            // insertion order is time order. An entry exactly 900000 ms old is kept.
            if (now - since <= 900_000L) break
            expired.remove()
        }
        val key = "${subjectKey.toHex()}:${nonce.toHex()}"
        // A replay does not refresh the stored time, so the pair expires from its first use.
        if (key in seen) return false
        seen[key] = now
        // Over capacity, the oldest entries go first.
        while (seen.size > capacity) seen.remove(seen.keys.first())
        return true
    }
}
