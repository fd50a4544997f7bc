package app.hop.core.voice

/**
 * The host-side admission ledger: who may open a call connection, and how
 * many. Caps connections per address, pending handshakes and the total,
 * and rate-limits opens per address and globally.
 *
 * Pure and clock-injected so the policy is tested deterministically.
 */
class HostAdmission(
    val maxPerAddress: Int = 4,
    val maxPending: Int = 8,
    val maxConnections: Int = 64,
    val handshakeTimeoutMs: Long = 10_000,
    val idleTimeoutMs: Long = 30_000,
    val maxOpensPerAddressPerMinute: Int = 30,
    val maxOpensPerSecond: Int = 20,
) {
    init {
        // A zero limit would give a bucket that starts empty and never fills, refusing every open.
        require(maxOpensPerAddressPerMinute > 0 && maxOpensPerSecond > 0) {
            "rate limits must be positive"
        }
    }

    enum class Refusal { TOO_MANY_FROM_ADDRESS, TOO_MANY_PENDING, FULL, TOO_FAST }

    sealed interface Decision {
        class Admit(val id: Long) : Decision
        class Refuse(val reason: Refusal) : Decision
    }

    private class Conn(val address: String, val openedAt: Long, var lastSeen: Long, var joined: Boolean)
    private val conns = LinkedHashMap<Long, Conn>()
    private val perAddress = HashMap<String, Int>()
    private var nextId = 1L

    /** Token buckets: one per address and one global. */
    private class Bucket(var tokens: Double, var at: Long)
    private val rates = LinkedHashMap<String, Bucket>() // LRU, bounded
    private val global = Bucket(maxOpensPerSecond.toDouble(), Long.MIN_VALUE)

    /** Tops [b] up by the time elapsed since its last refill, capped at [cap]. */
    private fun refill(b: Bucket, now: Long, cap: Int, perMs: Double) {
        /**
         * Long.MIN_VALUE marks an unused bucket: its first refill only stamps the time and keeps
         * the full starting budget. A clock that steps back adds nothing and keeps the later
         * stamp.
         */
        if (b.at != Long.MIN_VALUE && now > b.at)
            /**
             * At 30 per minute the rate is 0.0005 tokens/ms, so 10_000 ms adds 5; at 20 per
             * second, 50 ms adds 1.
             */
            b.tokens = minOf(cap.toDouble(), b.tokens + (now - b.at) * perMs)
        if (b.at == Long.MIN_VALUE || now > b.at) b.at = now
    }

    /** May a connection from [address] exist at all? */
    fun open(address: String, nowMs: Long): Decision {
        if (conns.size >= maxConnections) return Decision.Refuse(Refusal.FULL)
        if ((perAddress[address] ?: 0) >= maxPerAddress)
            return Decision.Refuse(Refusal.TOO_MANY_FROM_ADDRESS)
        if (pending >= maxPending) return Decision.Refuse(Refusal.TOO_MANY_PENDING)

        // Rate limits last: an open refused by a cap spends no tokens.
        // The per-address map evicts least-recently-used at the bound.
        val bucket = rates.remove(address) ?: Bucket(maxOpensPerAddressPerMinute.toDouble(), Long.MIN_VALUE)
        // Reinserting moves the address to the end of insertion order, so the first key is always
        // the least recently used.
        rates[address] = bucket
        // An evicted address comes back with a full budget.
        while (rates.size > MAX_RATE_ADDRESSES) rates.remove(rates.keys.first())
        // Per-address per-minute and global per-second budgets.
        refill(bucket, nowMs, maxOpensPerAddressPerMinute, maxOpensPerAddressPerMinute / 60_000.0)
        refill(global, nowMs, maxOpensPerSecond, maxOpensPerSecond / 1000.0)
        // Both buckets are checked before either is spent, so a refusal drains neither.
        if (bucket.tokens < 1.0 || global.tokens < 1.0)
            return Decision.Refuse(Refusal.TOO_FAST)
        bucket.tokens -= 1.0; global.tokens -= 1.0

        // Ids start at 1 and are never reused.
        val id = nextId++
        conns[id] = Conn(address, nowMs, nowMs, joined = false)
        perAddress[address] = (perAddress[address] ?: 0) + 1
        return Decision.Admit(id)
    }

    /** The handshake completed: this connection graduates from pending to established. */
    fun joined(id: Long, nowMs: Long): Boolean {
        val c = conns[id] ?: return false
        c.joined = true
        c.lastSeen = nowMs
        return true
    }

    /** Traffic from [id] resets its idle clock. */
    fun seen(id: Long, nowMs: Long) {
        conns[id]?.lastSeen = nowMs
    }

    /** Connection ended: the ledger forgets it and its address's share frees. */
    fun closed(id: Long) {
        val c = conns.remove(id) ?: return
        // A missing count is read as 1 so it never goes negative; at zero the entry is removed,
        // leaving only addresses with live connections.
        val left = (perAddress[c.address] ?: 1) - 1
        if (left <= 0) perAddress.remove(c.address) else perAddress[c.address] = left
    }

    /**
     * The connections whose clock ran out: still pending past
     * [handshakeTimeoutMs], or joined yet silent past [idleTimeoutMs].
     */
    fun overdue(nowMs: Long): List<Long> =
        conns.entries.filter { (_, c) ->
            if (c.joined) nowMs - c.lastSeen >= idleTimeoutMs
            else nowMs - c.openedAt >= handshakeTimeoutMs
        }.map { it.key }

    val connections: Int get() = conns.size
    val pending: Int get() = conns.values.count { !it.joined }

    private companion object {
        const val MAX_RATE_ADDRESSES = 1024
    }
}
