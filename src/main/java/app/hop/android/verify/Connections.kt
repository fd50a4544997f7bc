package app.hop.android.verify

/**
 * The connections queue, apart from Android so its rules are unit-tested. The current
 * (first) connection is never displaced: when the queue overflows, the entry right behind
 * it is dropped.
 */
class Connections(private val max: Int = 4) {

    private val queue = ArrayDeque<Connection>()
    private var nextId = 1L

    val current: Connection? get() = queue.firstOrNull()
    val size: Int get() = queue.size

    fun add(
        key: String,
        name: String,
        fingerprint: String,
        kind: Connection.Kind,
        waiting: Boolean = false,
        oneSided: Boolean = false,
        wasContact: Boolean = false,
    ): Connection {
        // An id is used up even when the entry is updated. The replaced entry gets the new id, so
        // the old id no longer finds it.
        val c = Connection(nextId++, key, name, fingerprint, kind, waiting, false, oneSided, wasContact)
        // Same party again: update the existing entry instead of adding a second one for the same card.
        val i = queue.indexOfFirst { it.key == key && it.kind == kind }
        // wasContact only ever turns on: a later add without it keeps the earlier true.
        if (i >= 0) queue[i] = c.copy(wasContact = queue[i].wasContact || wasContact)
        else {
            queue.addLast(c)
            // Keep the current connection; drop the surplus from just behind it.
            while (queue.size > max) queue.removeAt(1)
        }
        // This returns the stored entry rather than c, because on an update it carries the merged
        // wasContact.
        return queue.first { it.key == key && it.kind == kind }
    }

    /** The card side's mutual confirmation completed for [key]. */
    fun confirm(key: String): Boolean {
        // add keeps at most one I_SCANNED entry per key, so the first match is the only one.
        val i = queue.indexOfFirst { it.key == key && it.kind == Connection.Kind.I_SCANNED }
        if (i < 0) return false
        queue[i] = queue[i].copy(waiting = false, confirmed = true)
        return true
    }

    fun dismiss(id: Long) {
        // Dismissing the first entry makes the next one current.
        queue.removeAll { it.id == id }
    }

    fun find(id: Long): Connection? = queue.firstOrNull { it.id == id }

    /** A contact was deleted from the list: their connection leaves the queue with them. */
    fun forget(key: String) {
        queue.removeAll { it.key == key }
    }
}
