package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.TransportKind
import app.hop.core.protocol.RouteEntry

/**
 * Direct peers (graph nodes with a live link) and multi-hop routes.
 * Pure data plus distance-vector bookkeeping — no transport code.
 */
class PeerTable(private val self: NodeId) {

    /**
     * Insertion order is kept, so directPeers() and advertisements list peers in the order they
     * were first added.
     */
    private val direct = LinkedHashMap<NodeId, DirectPeer>()
    /**
     * Keyed destination, then via: at most one record per (destination, neighbor) pair. byVia must
     * mirror these keys.
     */
    private val routes = HashMap<NodeId, HashMap<NodeId, RouteRecord>>()
    /** Reverse index by via, so dropping a peer does not rescan every destination. */
    private val byVia = HashMap<NodeId, HashSet<NodeId>>()

    fun directPeers(): List<DirectPeer> = direct.values.toList()
    fun direct(nodeId: NodeId): DirectPeer? = direct[nodeId]
    fun isDirect(nodeId: NodeId): Boolean = nodeId in direct

    fun upsertDirect(peer: DirectPeer) {
        direct[peer.nodeId] = peer
    }

    /** Remove one link. Returns true only when the last link to the peer
     *  went and the neighbor disappeared entirely. */
    fun removeLink(nodeId: NodeId, linkId: String, transportsLeft: Set<TransportKind>): Boolean {
        // An unknown peer is a no-op and reports false.
        val peer = direct[nodeId] ?: return false
        val left = peer.links - linkId
        if (left.isNotEmpty()) {
            direct[nodeId] = peer.copy(links = left, transports = transportsLeft)
            return false
        }
        direct.remove(nodeId)
        // Routes learned from the gone neighbor can no longer be used as first hops.
        removeRoutesVia(nodeId)
        return true
    }

    fun touch(nodeId: NodeId, now: Long) {
        direct[nodeId]?.let { direct[nodeId] = it.copy(lastSeen = now) }
    }

    /** Snapshot copy of the destinations learned via [via]. */
    fun destinationsVia(via: NodeId): Set<NodeId> = byVia[via]?.toSet() ?: emptySet()

    /**
     * Overwrite the subtree learned from [via]. This is *per-neighbor*
     * distance-vector, not naive merge: a destination that disappears from
     * the list is unreachable via that neighbor.
     */
    fun applyRouteInfo(
        via: NodeId,
        entries: List<RouteEntry>,
        now: Long,
        maxHops: Int,
        maxAgeMs: Long = Long.MAX_VALUE,
    ): RouteChange {
        val affected = HashSet<NodeId>()
        // Destinations this neighbor advertised before are compared too, so one it now omits shows
        // up as lost.
        byVia[via]?.let { affected.addAll(it) }

        // The sender, ourselves and broadcast are dropped, as are entries whose stored hop count
        // would exceed maxHops. With maxHops 8, hops 7 is kept as 8 and hops 8 is dropped.
        val known = entries.filter {
            it.nodeId != self && it.nodeId != via && !it.nodeId.isBroadcast &&
                it.hops >= 1 && it.hops + 1 <= maxHops && it.ageSec * 1000L <= maxAgeMs
        }
        for (entry in known) affected.add(entry.nodeId)
        // The snapshot must be taken before the neighbor's old records are removed.
        val previous = distances(only = affected)

        // Clearing first makes the new list replace the old one rather than merge with it.
        removeRoutesVia(via)
        for (entry in known) {
            routes.getOrPut(entry.nodeId) { HashMap() }[via] = RouteRecord(
                destination = entry.nodeId,
                via = via,
                hops = entry.hops + 1,
                // never claim freshness in the future if a peer's clock leads ours
                lastSeen = minOf(now, now - entry.ageSec * 1000L),
            )
            byVia.getOrPut(via) { HashSet() }.add(entry.nodeId)
        }
        return change(previous, distances(only = affected))
    }

    /** Summarizes how the preferred routes differ between two distance snapshots. */
    private fun change(
        before: Map<NodeId, Pair<NodeId, Int>>,
        after: Map<NodeId, Pair<NodeId, Int>>,
    ): RouteChange {
        // A destination that is new has no earlier length, so it never counts as lengthened.
        val lengthened = after.any { (id, route) -> (before[id]?.second ?: Int.MAX_VALUE) < route.second }
        // Includes next-hop-only changes at the same hop count.
        val changed = (before.keys + after.keys).filterTo(HashSet()) { before[it] != after[it] }
        return RouteChange(
            after.keys != before.keys,
            if (after.keys == before.keys) {
                // With equal key sets, this flag ignores a change of next hop at the same hop
                // count.
                after.any { (id, route) -> before[id]?.second != route.second }
            } else true,
            lengthened,
            changed,
        )
    }

    /** Best next hop and hop count per routed (non-direct) destination. */
    private fun distances(only: Collection<NodeId>? = null): Map<NodeId, Pair<NodeId, Int>> {
        val result = HashMap<NodeId, Pair<NodeId, Int>>()
        for (destination in only ?: routes.keys.toList()) {
            // A live direct link supersedes any learned route.
            if (isDirect(destination)) continue
            bestRoute(destination)?.let { result[destination] = it.via to it.hops }
        }
        return result
    }

    private fun removeRoutesVia(via: NodeId) {
        val destinations = byVia.remove(via) ?: return
        for (destination in destinations) {
            val map = routes[destination] ?: continue
            map.remove(via)
            // Empty inner maps are dropped, so routes.keys holds only destinations with at least
            // one record.
            if (map.isEmpty()) routes.remove(destination)
        }
    }

    /** Shortest route whose first hop is still a direct peer, then freshest. */
    fun bestRoute(destination: NodeId): RouteRecord? =
        routes[destination]?.values?.filter { direct.containsKey(it.via) }
            ?.minWithOrNull(compareBy({ it.hops }, { -it.lastSeen }))

    /** True when [via] is a direct peer and a route to [destination] through it is known. */
    fun hasRoute(destination: NodeId, via: NodeId): Boolean =
        isDirect(via) && (routes[destination]?.containsKey(via) == true)

    fun allRoutes(): List<RouteRecord> = routes.keys.mapNotNull { id ->
        if (isDirect(id)) null else bestRoute(id)
    }
    /** The route to [destination] learned from [via], if any. */
    fun routeVia(destination: NodeId, via: NodeId): RouteRecord? = routes[destination]?.get(via)

    /** What to tell [to]: direct peers plus routes that did not come via [to]. */
    fun advertisementFor(
        to: NodeId,
        now: Long,
        max: Int,
        skip: (destination: NodeId, via: NodeId?) -> Boolean = { _, _ -> false },
    ): List<RouteEntry> {
        /** True if [to] itself advertised [destination] to us at [hops] or fewer. */
        fun known(destination: NodeId, hops: Int): Boolean {
            val record = routes[destination]?.get(to) ?: return false
            // The stored hops include our link to [to]. Stored 3 means [to] advertised 2, so
            // offering 2 or more is skipped.
            return record.hops - 1 <= hops
        }

        val out = ArrayList<RouteEntry>()
        for (peer in direct.values) {
            if (peer.nodeId == to || skip(peer.nodeId, null) || known(peer.nodeId, 1)) continue
            out.add(RouteEntry(peer.nodeId, 1, ageSec(now, peer.lastSeen)))
        }
        for (route in allRoutes()) {
            if (route.via == to || route.destination == to || skip(route.destination, route.via) ||
                known(route.destination, route.hops)
            ) continue
            out.add(RouteEntry(route.destination, route.hops, ageSec(now, route.lastSeen)))
        }
        // closest first, so a size-capped advertisement keeps the nearest entries
        out.sortWith(compareBy<RouteEntry> { it.hops }.thenBy { it.nodeId })
        return out.take(max)
    }

    private fun ageSec(now: Long, lastSeen: Long): Int =
        ((now - lastSeen).coerceAtLeast(0L) / 1000).toInt()

    /** Drops routes not refreshed within [ttlMs]; only destinations that had
     *  a stale route are compared before and after. */
    fun expireRoutes(now: Long, ttlMs: Long): RouteChange {
        // filterValues builds a new map, so these keys stay valid while routes is changed below.
        val affectedDestinations = routes.filterValues { entries ->
            entries.values.any { now - it.lastSeen > ttlMs }
        }.keys
        if (affectedDestinations.isEmpty()) return RouteChange.NONE
        val previous = distances(affectedDestinations)
        for (destination in affectedDestinations) {
            val map = routes[destination] ?: continue
            // The filtered list is a copy, so removing from map during forEach is allowed.
            map.values.filter { now - it.lastSeen > ttlMs }.forEach { stale ->
                map.remove(stale.via)
                // Keeps byVia in step with routes, with no empty sets left behind.
                byVia[stale.via]?.apply {
                    remove(destination)
                    if (isEmpty()) byVia.remove(stale.via)
                }
            }
            if (map.isEmpty()) routes.remove(destination)
        }
        return change(previous, distances(affectedDestinations))
    }

    /** Every node we can currently reach (direct + routed). */
    fun reachableIds(): Set<NodeId> = direct.keys + allRoutes().map { it.destination }
}
