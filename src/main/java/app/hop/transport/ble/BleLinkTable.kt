package app.hop.transport.ble

import app.hop.transport.common.RedialBackoff

/**
 * The BLE link table: every open BLE link, central and peripheral, keyed by address.
 *
 * Every link ends at most once, through [end], which closes its handle and updates the redial
 * backoff for the address. Pure and carrier-free: closing is delegated to [closeCentral] and
 * [closePeripheral].
 */
class BleLinkTable<H : Any>(
    /** Tear down the central-side GATT client held by [H]. */
    private val closeCentral: (H) -> Unit,
    /** Drop a peripheral-side link by address. */
    private val closePeripheral: (String) -> Unit,
    val backoff: RedialBackoff<String> = RedialBackoff(),
    /** A dial still not connected this long after it started is ended by [expire]. */
    val connectTimeoutMs: Long = 30_000L,
    /** Once connected, the bind handshake has this long to complete. */
    val setupTimeoutMs: Long = 20_000L,
    /** Concurrent outbound dials across all addresses. */
    val maxDialing: Int = 1,
    /** The block applied to an address when the engine closes a central link that was up for
     *  less than [RedialBackoff.stableMs]. */
    val engineCloseBlockMs: Long = 15 * 60_000L,
) {
    /** Why a link ended. */
    enum class Why {
        /** The outbound connect failed. */
        CONNECT_FAILED,
        CONNECT_TIMEOUT,
        /** The outbound connect succeeded and then its bind failed. */
        SETUP_FAILED,
        SETUP_TIMEOUT,
        REMOTE_GONE,
        /** Our engine closed this link. */
        ENGINE_CLOSED,
        /** A send on the link failed. */
        SEND_FAILED,
        OVER_CAP,
        SHUTDOWN,
    }

    /** Where an entry is in its life. */
    enum class Phase {
        /** Central-side, not yet connected. */
        DIALING,
        /** Connected, bind handshake in progress. */
        SETUP,
        /** Bound. */
        UP,
    }

    class Entry<H>(
        val address: String,
        val central: Boolean,
        /** Handle needed to close the outbound GATT client. Present from the moment of the dial. */
        val handle: H?,
        now: Long,
    ) {
        /**
         * Peripheral entries are created only after the link has arrived, so they start UP.
         */
        var phase: Phase = if (central) Phase.DIALING else Phase.UP; internal set
        var phaseSince: Long = now; internal set
        /** Link id assigned once the link is up. */
        var linkId: String? = null; internal set
        /** Set when the link comes up; a link that ends before this never came up. */
        var upAt: Long? = null; internal set
        /** Used to pick eviction victims in [trimTo]. */
        var lastActivity: Long = now
    }

    /**
     * Insertion order makes shutdown and expire end links in the order they were added. It also
     * lets trimTo's stable sort break lastActivity ties toward the older entry.
     */
    private val entries = LinkedHashMap<String, Entry<H>>()
    /**
     * This also counts peripheral arrivals refused at cap, which never had an entry.
     */
    val ended = HashMap<Why, Int>()
    var dials: Int = 0; private set
    var strays: Int = 0; private set

    val size: Int get() = entries.size
    val dialing: Int get() = entries.values.count { it.phase == Phase.DIALING }
    val settingUp: Int get() = entries.values.count { it.phase == Phase.SETUP }
    fun get(address: String): Entry<H>? = entries[address]
    fun up(): List<Entry<H>> = entries.values.filter { it.phase == Phase.UP }
    fun all(): List<Entry<H>> = entries.values.toList()
    fun byLinkId(linkId: String): Entry<H>? =
        entries.values.firstOrNull { it.linkId == linkId }

    /** Outcome of [mayDial]. */
    enum class Dial { OK, KNOWN, BACKOFF, DIAL_IN_FLIGHT, FULL }

    /**
     * The order of checks matters: a known address reports KNOWN even while backed off. The cap
     * counts every entry, including those dialing and in setup.
     */
    fun mayDial(address: String, now: Long, cap: Int): Dial = when {
        address in entries -> Dial.KNOWN
        !backoff.canDial(address, now) -> Dial.BACKOFF
        entries.size >= cap -> Dial.FULL
        dialing >= maxDialing -> Dial.DIAL_IN_FLIGHT
        else -> Dial.OK
    }

    /** Record that a dial actually started. A prior entry for the address ends exactly once
     *  before being replaced, so its handle can never leak. */
    fun dialStarted(address: String, handle: H, now: Long): Entry<H> {
        // Ending as SHUTDOWN closes the old handle without charging the backoff for the address.
        entries[address]?.let { end(address, it.handle, Why.SHUTDOWN, now) }
        dials++
        val entry = Entry(address, central = true, handle = handle, now = now)
        entries[address] = entry
        return entry
    }

    /** The dial was refused before it produced a handle; charged to the backoff. */
    fun dialRefused(address: String, now: Long) {
        // A refused dial has no entry, so only the backoff is charged.
        backoff.failed(address, now)
    }

    /** The OS connected the link: the entry moves from DIALING to SETUP. Returns false and closes
     *  the handle as a stray when it does not match a dialing entry. */
    fun connected(address: String, handle: H, now: Long): Boolean {
        val entry = entries[address]
        // A handle that is not this address's dialing entry is not owned by the table.
        if (entry == null || entry.handle !== handle || entry.phase != Phase.DIALING) {
            // Handles compare by identity, so a late callback from a replaced dial of the same
            // address lands here. If that handle was among the last 64 closed, stray skips it.
            stray(handle); return false
        }
        entry.phase = Phase.SETUP; entry.phaseSince = now; entry.lastActivity = now
        return true
    }

    /**
     * A central-side link bound: the entry moves from SETUP to UP and the backoff records the
     * link as up. Returns null and closes the handle as a stray when it does not match an entry
     * in setup.
     */
    fun centralUp(address: String, handle: H, linkId: String, now: Long): Entry<H>? {
        val entry = entries[address]
        if (entry == null || entry.handle !== handle || entry.phase != Phase.SETUP) {
            stray(handle); return null
        }
        entry.phase = Phase.UP; entry.phaseSince = now; entry.lastActivity = now
        entry.linkId = linkId; entry.upAt = now
        backoff.linkUp(address, now)
        return entry
    }

    /** A peripheral-side link arrived. Ignored when the address is already known. */
    fun peripheralUp(address: String, linkId: String, now: Long, cap: Int): Entry<H>? {
        // A duplicate arrival returns null without closing or counting anything.
        if (address in entries) return null
        // At cap the link is closed and counted as over cap.
        if (entries.size >= cap) {
            closePeripheral(address)
            count(Why.OVER_CAP)
            return null
        }
        val entry = Entry<H>(address, central = false, handle = null, now = now)
        entry.linkId = linkId; entry.upAt = now
        entries[address] = entry
        return entry
    }

    /**
     * The single funnel that ends a link. Idempotent: the entry is removed before anything else
     * runs, so a second caller finds nothing and returns null.
     *
     * Returns the entry that was ended, or null when there was none for the address (or its
     * handle did not match, in which case the handle is closed as a stray).
     */
    fun end(address: String, handle: H?, why: Why, now: Long): Entry<H>? {
        val entry = entries[address]
        // A null handle ends whatever entry the address holds, which expire, trimTo and shutdown
        // rely on.
        if (entry == null || (handle != null && entry.handle !== handle)) {
            if (handle != null) stray(handle)
            return null
        }
        // The entry is removed before closing, so a callback from closeCentral that calls end
        // again finds nothing.
        entries.remove(address)
        count(why)
        if (entry.central) {
            // closeOnce records the handle, so a later stray() for it neither counts nor closes it
            // again.
            entry.handle?.let { closeOnce(it) }
            // Example: up at 1_000 and closed by the engine at 5_000 gives 4_000 ms up. If that is
            // under stableMs, the address is blocked for engineCloseBlockMs, 900_000 ms by
            // default.
            val upAt = entry.upAt
            when {
                // We are shutting down: the link did not fail, we ended it.
                why == Why.SHUTDOWN -> Unit
                // It never came up: a failed dial.
                upAt == null -> backoff.failed(address, now)
                // Engine closed a link that was not yet stable: block redials of the address.
                why == Why.ENGINE_CLOSED && now - upAt < backoff.stableMs ->
                    backoff.block(address, now, engineCloseBlockMs)
                else -> backoff.linkDown(address, now)
            }
        } else when (why) {
            // The remote is already gone; nothing to close.
            Why.REMOTE_GONE -> Unit
            else -> runCatching { closePeripheral(address) }
        }
        return entry
    }

    /** Ends dials past [connectTimeoutMs] and setups past [setupTimeoutMs]; returns the ended
     *  entries. */
    fun expire(now: Long): List<Entry<H>> = entries.values.filter {
        (it.phase == Phase.DIALING && now - it.phaseSince >= connectTimeoutMs) ||
            (it.phase == Phase.SETUP && now - it.phaseSince >= setupTimeoutMs)
    }.mapNotNull { end(it.address, null, if (it.phase == Phase.DIALING) Why.CONNECT_TIMEOUT else Why.SETUP_TIMEOUT, now) }

    /** Evict down to [cap]: links not yet UP first, then the least recently active. Returns the
     *  ended entries. */
    fun trimTo(cap: Int, now: Long): List<Entry<H>> {
        val excess = entries.size - cap
        if (excess <= 0) return emptyList()
        // false sorts before true, so entries not UP go first, oldest activity first. Example: cap
        // 2 with one DIALING and two UP entries ends the DIALING one.
        val victims = entries.values.sortedWith(compareBy({ it.phase == Phase.UP }, { it.lastActivity })).take(excess)
        // victims is a separate list, so end() removing from entries does not disturb this
        // iteration.
        return victims.mapNotNull { end(it.address, null, Why.OVER_CAP, now) }
    }

    /** Ends every link; returns the ended entries. */
    fun shutdown(now: Long): List<Entry<H>> =
        entries.values.toList().mapNotNull { end(it.address, null, Why.SHUTDOWN, now) }

    /**
     * A handle no live entry owns. Closed here, so every acquired handle has a release path.
     */
    fun stray(handle: H) {
        // A handle closed recently is neither counted nor closed again.
        if (closedRecently.any { it === handle }) return
        // Only the last 64 closes are remembered, so a handle closed earlier than that is counted
        // and closed again.
        strays++
        closeOnce(handle)
    }

    // Handles closed recently, bounded to the last 64.
    private val closedRecently = ArrayDeque<H>()

    private fun closeOnce(handle: H) {
        // The handle is recorded before the close, so a close that throws is not retried through
        // stray().
        closedRecently.addLast(handle)
        while (closedRecently.size > 64) closedRecently.removeFirst()
        // A throwing close is swallowed so the caller's teardown still runs to the end.
        runCatching { closeCentral(handle) }
    }

    private fun count(why: Why) { ended[why] = (ended[why] ?: 0) + 1 }

}
