package app.hop.android.real

import app.hop.android.model.BroadcastItem

/** The broadcast log — dedupe by key, eviction by time and by count. */
class BroadcastLog(private val max: Int = MAX) {

    private val items = ArrayList<BroadcastItem>()
    private val keys = HashSet<String>()

    val size: Int get() = items.size

    /** True if the record was added (it was not there before). */
    fun add(item: BroadcastItem): Boolean {
        // A repeated key is rejected and does not move the existing record.
        if (!keys.add(item.key)) return false
        items.add(item)
        while (items.size > max) {
            // Evict the oldest record made by others; our own are kept as long as possible.
            val victim = items.indexOfFirst { !it.mine }.let { if (it < 0) 0 else it }
            keys.remove(items.removeAt(victim).key)
        }
        return true
    }

    /** Expired records are removed, not just hidden. */
    fun sweep(nowSec: Long) {
        // The key is dropped together with the record, so the same key can be added again once it
        // has expired.
        items.removeAll {
            val gone = it.expiresAtSec <= nowSec
            if (gone) keys.remove(it.key)
            gone
        }
    }

    /** Non-expired, newest first — for the screen. */
    fun visible(nowSec: Long): List<BroadcastItem> =
        items.filter { it.expiresAtSec > nowSec }.reversed()

    companion object {
        const val MAX = 500
    }
}
