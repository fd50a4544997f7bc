package app.hop.mesh

import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId

/**
 * Bounded record of frames we have received, with per-sender scope.
 *
 * The same logical frame can arrive from several neighbours, so every
 * (id, sender) pair is tracked separately. Beyond [capacity], the entries
 * closest to expiry are evicted first to bound memory.
 */
class SeenCache(
    private val capacity: Int,
    /** Per-sender backlog protection cap. */
    private val maxProtectedPerSender: Int = maxOf(16, capacity / 16),
    /** Backlog protection for senders that are not contacts. */
    private val maxProtectedStrangers: Int = maxOf(1, capacity / 2),
    private val clock: Clock? = null
) {
    /**
     * A null sender matches every sender in contains and containsTag.
     */
    private data class Key(val id: PacketId, val sender: NodeId?)
    private data class TagKey(val id: PacketId, val tag: Long)

    /**
     * A tracked (id, sender) pair that supports in-place expiry updates and
     * out-of-order eviction. [isProtected] moves it to the [delivered] heap,
     * which is only evicted once [ordinary] is empty (see [protect]); [key]
     * lets the cache locate it in the main map from heap slots.
     */
    private class Entry(val key: Key, var expiresAt: Long) {
        var isProtected = false

        /** Counts against [protectedStrangers]; set in [protect]. */
        var stranger = false
        val id: PacketId get() = key.id
        val sender: NodeId? get() = key.sender
    }

    /**
     * A lazily-stale record of an [Entry]'s state at enqueue time. The two
     * evictor heaps ([ordinary], [delivered]) never remove slots out of
     * order; instead, a popped slot whose expiry or protection no longer
     * matches the entry is simply discarded. [isProtected] records which
     * heap the slot was pushed to.
     */
    private class Slot(
        val entry: Entry,
        val expiresAt: Long,
        val isProtected: Boolean,
    )

    private val entries = HashMap<Key, Entry>()
    /**
     * Per-id and per-tag counts keep containsId and containsTag true until the last sender for the
     * id is removed.
     */
    private val perId = HashMap<PacketId, Int>()
    private val perTag = HashMap<TagKey, Int>()
    /**
     * Counts only protected entries, and the key is dropped at zero.
     */
    private val protectedBySender = HashMap<NodeId, Int>()

    /** Unprotected tracked entries, ordered soonest-to-expire first. */
    private val ordinary = SlotHeap()

    /** Delivered-backlog entries, same ordering. Only ever evicted once
     *  [ordinary] has nothing left, so a backlog survives ordinary churn. */
    private val delivered = SlotHeap()

    /**
     * Lifetime floors from evicted backlog entries, sorted by lifetime
     * ascending. A replay `(lifetime L, expiry E)` is blocked iff any floor
     * has `lifetime <= L && E <= floor`.
     */
    private val floors = ArrayList<LongArray>()

    /** Highest floor expiry ever recorded by an eviction. */
    var replayFloor: Long = Long.MIN_VALUE
        private set
    var size = 0
        private set
    val protectedStrangerCount: Int get() = protectedStrangers
    private var protectedStrangers = 0

    /**
     * Is (id, sender) already recorded? Also true if the id was recorded
     * without a sender.
     */
    fun contains(id: PacketId, sender: NodeId): Boolean =
        Key(id, sender) in entries || Key(id, null) in entries

    /** True iff [id] is recorded from a sender whose [NodeId.tag] matches
     *  [tag], or recorded without a sender. */
    fun containsTag(id: PacketId, tag: Long): Boolean =
        TagKey(id, tag) in perTag || Key(id, null) in entries

    /** Is any sender currently tracked for [id]? */
    fun containsId(id: PacketId): Boolean = id in perId

    /**
     * Is ([id], [expiresAt]) blocked by a floor left by an evicted backlog
     * entry?
     */
    fun isReplay(id: PacketId, expiresAt: Long): Boolean {
        if (floors.isEmpty()) return false
        // Clamped at zero, so a packet whose expiry precedes its timestamp counts as lifetime 0.
        val life = lifetimeOf(id, expiresAt)
        for (floor in floors) {
            // Floors are sorted by lifetime ascending, so once one exceeds this lifetime no later
            // floor can apply either.
            if (floor[0] > life) break
            if (expiresAt <= floor[1]) return true
        }
        return false
    }

    /**
     * Track ([id], [sender]). Returns any entries evicted to stay within
     * capacity — always empty while below [capacity], so the common arrival
     * path pays nothing. Entries evicted from the delivered backlog also
     * raise the replay floors that make [isReplay] answer for them.
     */
    fun add(id: PacketId, sender: NodeId?, expiresAt: Long): List<SeenRecord> {
        val key = Key(id, sender)
        entries[key]?.let { existing ->
            // Only extend; a re-add with an older TTL must not shrink it. The
            // old heap slot goes stale by this and is skipped when popped.
            if (expiresAt > existing.expiresAt) {
                existing.expiresAt = expiresAt
                heapOf(existing.isProtected).push(Slot(existing, expiresAt, existing.isProtected))
            }
            return emptyList()
        }
        val e = Entry(key, expiresAt)
        entries[key] = e
        perId[id] = (perId[id] ?: 0) + 1
        sender?.let {
            val tagKey = TagKey(id, it.tag())
            perTag[tagKey] = (perTag[tagKey] ?: 0) + 1
        }
        size++
        ordinary.push(Slot(e, expiresAt, isProtected = false))
        // No eviction work is done while at or under capacity.
        if (size <= capacity) return emptyList()

        var evicted: MutableList<SeenRecord>? = null
        // The new entry is never its own victim: its slot is set aside while
        // evicting and pushed back afterwards.
        var restoredNewEntry: Slot? = null
        while (size > capacity) {
            var victim: Entry?
            while (true) {
                victim = ordinary.popLive()
                // A null victim also ends this loop. If the new entry's own slot is popped, it is
                // kept aside and popping continues.
                if (victim !== e) break
                restoredNewEntry = Slot(e, e.expiresAt, isProtected = false)
            }
            // Delivered backlog is touched only once ordinary is empty. Its evicted entry leaves a
            // floor so isReplay still blocks the id.
            if (victim == null) victim = delivered.popLive()?.also { raiseFloor(it) }
            // Both heaps are exhausted (for example capacity 0), so size is left above capacity.
            if (victim == null) break
            remove(victim)
            (evicted ?: mutableListOf<SeenRecord>().also { evicted = it })
                .add(SeenRecord(victim.id, victim.expiresAt, victim.sender))
        }
        // The new entry still needs a live slot, or it could never be evicted or purged.
        restoredNewEntry?.let { ordinary.push(it) }
        return evicted ?: emptyList()
    }

    /**
     * Protect a recorded entry from ordinary capacity churn while it is kept
     * as backlog, within the per-sender quota and, for non-contacts, the
     * stranger quota. Expiry still bounds retention.
     */
    fun protect(id: PacketId, sender: NodeId, contact: Boolean = false) {
        val e = entries[Key(id, sender)] ?: return
        // Re-protecting is a no-op, so quotas are never counted twice.
        if (e.isProtected) return
        // A packet stamped in the future is never protected.
        clock?.let { if (id.timestampMillis > it.nowMillis()) return }
        val protectedForSender = protectedBySender[sender] ?: 0
        // Contacts are bound only by the per-sender quota. Strangers must also fit the shared
        // stranger quota.
        if (protectedForSender >= maxProtectedPerSender ||
            (!contact && protectedStrangers >= maxProtectedStrangers)
        ) return
        protectedBySender[sender] = protectedForSender + 1
        if (!contact) {
            protectedStrangers++
            e.stranger = true
        }
        e.isProtected = true
        // The entry's ordinary slot goes stale because its protection flag no longer matches.
        delivered.push(Slot(e, e.expiresAt, isProtected = true))
    }

    /**
     * Re-record a previously persisted entry with its original expiry.
     */
    fun restore(id: PacketId, sender: NodeId?, expiresAt: Long) {
        // Anything evicted to make room is not reported to the caller.
        add(id, sender, expiresAt)
    }

    /** Expire everything at or before [now] and drop floors that have
     *  expired too. */
    fun purge(now: Long): List<SeenRecord> {
        var removed: MutableList<SeenRecord>? = null
        for (heap in listOf(ordinary, delivered)) {
            while (true) {
                // Stale slots that are due are popped too but only live ones are reported.
                // Ordinary is drained before delivered.
                val s = heap.peek()?.takeIf { it.expiresAt <= now } ?: break
                heap.pop()
                if (isLive(s)) {
                    remove(s.entry)
                    (removed ?: mutableListOf<SeenRecord>().also { removed = it })
                        .add(SeenRecord(s.entry.id, s.entry.expiresAt, s.entry.sender))
                }
            }
        }
        // A floor whose expiry has passed no longer blocks anything.
        if (floors.isNotEmpty()) floors.removeAll { it[1] <= now }
        return removed.orEmpty()
    }

    /** Lifetime from the packet's timestamp to [expiresAt], never negative. */
    private fun lifetimeOf(id: PacketId, expiresAt: Long): Long =
        (expiresAt - id.timestampMillis).coerceAtLeast(0L)

    private fun raiseFloor(e: Entry) {
        val life = lifetimeOf(e.id, e.expiresAt)
        // With a clock, the floor lasts at most one lifetime from now.
        val floorExpiry = clock?.let { minOf(e.expiresAt, it.nowMillis() + life) } ?: e.expiresAt
        replayFloor = maxOf(replayFloor, floorExpiry)
        // Each floor is [lifetime, floorExpiry]. An equal lifetime keeps the later expiry instead
        // of adding a row.
        val idx = floors.binarySearchBy(life) { it[0] }
        if (idx >= 0) {
            floors[idx][1] = maxOf(floors[idx][1], floorExpiry)
        } else {
            // -idx - 1 is the insertion point, which keeps floors sorted by lifetime.
            floors.add(-idx - 1, longArrayOf(life, floorExpiry))
            // Beyond MAX_FLOORS, the two floors with the closest lifetimes
            // merge into the longer-lived one.
            if (floors.size > MAX_FLOORS) {
                // Find the adjacent pair with the smallest lifetime gap. pruned is the
                // longer-lived one. For example, [(100,500),(110,700),(300,900)] merges to
                // [(110,700),(300,900)].
                var pruned = 1
                for (i in 2 until floors.size)
                    if (floors[i][0] - floors[i - 1][0] < floors[pruned][0] - floors[pruned - 1][0])
                        pruned = i
                // The shorter-lived floor is dropped, so replays with a lifetime between the two
                // are no longer blocked by it.
                floors[pruned][1] = maxOf(floors[pruned - 1][1], floors[pruned][1])
                floors.removeAt(pruned - 1)
            }
        }
    }

    private fun heapOf(isProtected: Boolean) = if (isProtected) delivered else ordinary

    /** A heap slot is live iff it is still the entry's current record — not
     *  superseded by a re-add, re-protected, evicted, or expired. */
    private fun isLive(s: Slot): Boolean =
        s.entry.expiresAt == s.expiresAt &&
            s.entry.isProtected == s.isProtected &&
            entries[s.entry.key] === s.entry

    private fun SlotHeap.popLive(): Entry? {
        while (true) {
            val s = pop() ?: return null
            if (isLive(s)) return s.entry
        }
    }

    private fun remove(e: Entry) {
        // A stale or already-removed entry is ignored, so counts are never decremented twice.
        if (entries[e.key] !== e) return
        entries.remove(e.key)
        size--
        val count = (perId[e.id] ?: 1) - 1
        if (count <= 0) perId.remove(e.id) else perId[e.id] = count
        e.sender?.let { sender ->
            val tagKey = TagKey(e.id, sender.tag())
            val tagCount = (perTag[tagKey] ?: 1) - 1
            if (tagCount <= 0) perTag.remove(tagKey) else perTag[tagKey] = tagCount
            // Only entries with a sender can be protected, so only they release quota.
            if (e.isProtected) {
                val protectedCount = (protectedBySender[sender] ?: 1) - 1
                if (protectedCount <= 0) protectedBySender.remove(sender)
                else protectedBySender[sender] = protectedCount
                if (e.stranger) protectedStrangers--
            }
        }
    }

    /** Min-heap of slots keyed by [Slot.expiresAt] — the soonest-to-expire
     *  at the root, which is exactly the eviction candidate. Lazily
     *  cleaned: [pop]'s caller is responsible for discarding stale slots
     *  rather than this heap doing it. */
    private class SlotHeap {
        private var items = arrayOfNulls<Slot>(64)
        private var n = 0

        fun peek(): Slot? = if (n == 0) null else items[0]

        fun push(s: Slot) {
            // Doubling keeps pushes amortised constant time.
            if (n == items.size) items = items.copyOf(n * 2)
            var i = n++
            items[i] = s
            while (i > 0) {
                val parent = (i - 1) / 2
                // Ties do not swap, so an equal-expiry slot stays below its parent.
                if (items[i]!!.expiresAt >= items[parent]!!.expiresAt) break
                swap(i, parent)
                i = parent
            }
        }

        fun pop(): Slot? {
            if (n == 0) return null
            val root = items[0]!!
            n--
            items[0] = items[n]
            items[n] = null
            var i = 0
            while (true) {
                var m = i
                val l = 2 * i + 1
                val r = 2 * i + 2
                if (l < n && items[l]!!.expiresAt < items[m]!!.expiresAt) m = l
                if (r < n && items[r]!!.expiresAt < items[m]!!.expiresAt) m = r
                if (m == i) break
                swap(i, m)
                i = m
            }
            // Halve a large array once it is less than a quarter full, so a
            // burst does not pin peak-size storage.
            if (items.size > 1024 && n < items.size / 4) items = items.copyOf(items.size / 2)
            return root
        }

        private fun swap(a: Int, b: Int) {
            val t = items[a]; items[a] = items[b]; items[b] = t
        }
    }

    private companion object {
        /** Most lifetime floors kept; beyond it, adjacent floors merge. */
        const val MAX_FLOORS = 64
    }
}
