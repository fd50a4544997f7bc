package app.hop.mesh

import app.hop.core.model.Clock
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketPriority
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.protocol.InventoryPayload
import app.hop.core.protocol.Packet

class MeshEngine(
    private val config: MeshConfig,
    private val clock: Clock,
) {
    /**
     * While this is zero or less, unrouted packets beyond the spray hops are not offered.
     */
    private var fullAdvertisers = 0
    private var internetRelayMode = false
    private val stats = MeshStats()

    /** Own packets handed to the relay first -> time at which they fall back to the mesh. */
    private val internetFirstAt = LinkedHashMap<PacketKey, Long>()
    /** Packets that already fell back to the mesh; they are not resubmitted to the relay. */
    private val internetFellBack = HashSet<PacketKey>()
    /** Packets that are only pushed over the relay link. */
    private val relayOnly = HashSet<PacketKey>()

    private val links = LinkedHashMap<String, Link>()

    private val peers = PeerTable(config, clock)
    /** key -> packet, insertion order. */
    private val stored = LinkedHashMap<PacketKey, StoredPacket>()

    /** destination -> keys of the stored packets addressed to it. */
    private val storedByDest = HashMap<NodeId, LinkedHashSet<PacketKey>>()
    /** ACKs that skip the ACK epidemic delay. */
    private val epidemicBoost = HashSet<PacketKey>()
    /** Next hop each routed packet was pushed to once. */
    private val routePushed = HashMap<PacketKey, NodeId>()

    private enum class LinkState { HANDSHAKING, ACTIVE }

    /** A queued frame; stored packet keys can be re-transmitted on different links. */
    private class Outgoing(val bytes: ByteArray, val storedId: PacketKey?, val ownMessage: Boolean)

    private fun pushToNeighbours(entry: StoredPacket) {
        if (!forwardable(entry)) return
        val packet = entry.packet
        val key = entry.key
        if (packet.priority == PacketPriority.EMERGENCY) {
            for (peer in peers.directPeers()) {
                // Read the entry again on each pass so forwardedTo includes the peers just sent
                // to. Stop if the packet has left the store.
                val fresh = currentStored(key) ?: return
                if (peer.nodeId != packet.senderId && peer.nodeId !in fresh.forwardedTo) {
                    bestLink(peer.nodeId, fresh)?.let { transmitStored(it, fresh) }
                }
            }
            return
        }
        if (packet.type.scope != PacketScope.ROUTED) return
        val current = currentStored(key) ?: return
        // Relay-only packets never take a mesh path.
        if (key in relayOnly) {
            val relay = relayLink(current) ?: return
            val relayPeer = relay.peer ?: return
            if (relayPeer !in current.forwardedTo) transmitStored(relay, current)
            return
        }
        if (pushInternetFirst(current)) return
        if (peers.isDirect(packet.destination)) {
            val current2 = current
            if (packet.destination !in current2.forwardedTo) {
                bestLink(packet.destination, current2)
                    ?.let { transmitStored(it, current2) }
            }
            return
        }
        // Routed next hop: each packet is pushed along a route only once.
        if (key in routePushed) return
        val viaId = peers.bestRoute(packet.destination)?.via ?: run {
            // No route known yet: single push toward the connected relay.
            val relay = relayLink(current) ?: return
            val peerId = relay.peer ?: return
            if (peerId == packet.senderId || peerId in current.forwardedTo) return
            // The route mark is set only when the frame was queued, so a backlogged relay is tried
            // again on a later push.
            if (transmitStored(relay, current)) routePushed[key] = peerId
            return
        }
        /**
         * Never send back to the sender or to a hop that already has the packet.
         */
        if (viaId == packet.senderId || viaId in current.forwardedTo) return
        // No relay fallback here: the next hop is known.
        val viaLink = bestLink(viaId, current) ?: return
        if (transmitStored(viaLink, current)) routePushed[key] = viaId
    }

    /** Looks the packet up again in the store. */
    private fun currentStored(key: PacketKey): StoredPacket? = stored[key]

    /**
     * Internet-first: an own packet with an internet route goes to the relay first and is
     * held for the fallback window. Returns true once the packet is owned by the internet attempt.
     */
    private fun pushInternetFirst(e: StoredPacket): Boolean {
        val p = e.packet
        if (!e.own || e.key in internetFellBack || !internetRoute(p.destination)) return false
        val via = relayLink(e) ?: return false
        val peerId = via.peer ?: return false
        // If the relay peer is the destination itself, the normal direct path already covers it.
        if (peerId == p.destination) return false // direct is best already
        val alreadySealed = e.key in internetFirstAt
        // A failed send to the relay still counts as internet-first if the window is already
        // running. If the relay peer already has the packet, the window starts without sending it
        // again.
        if (peerId !in e.forwardedTo && !transmitStored(via, e) && !alreadySealed) return false
        if (!alreadySealed) {
            internetFirstAt[e.key] = clock.nowMillis() + internetWindow(p)
        }
        val cur = currentStored(e.key) ?: return true
        // A directly connected destination also gets the packet over a local link.
        if (peers.isDirect(p.destination) && p.destination !in cur.forwardedTo) {
            // localLink excludes internet links, so a directly reachable destination also gets a
            // local copy while the relay attempt runs.
            localLink(p.destination, cur)?.let { transmitStored(it, cur) }
        }
        return true
    }

    private fun internetWindow(p: Packet): Long =
        if (p.type == PacketType.ACK || p.type == PacketType.READ_ACK) {
            // ACKs are held at least as long as their epidemic delay. With fallback 5000 ms and
            // ACK delay 8000 ms, an ACK is held for 8000 ms.
            maxOf(config.internetFallbackMs, config.ackEpidemicDelayMs)
        } else {
            config.internetFallbackMs
        }

    /**
     * While a packet is held for the internet, it is not offered on local links
     * except to its destination.
     */
    private fun heldForInternet(entry: StoredPacket, link: Link, peer: NodeId): Boolean =
        !link.isInternet() && peer != entry.packet.destination && entry.key in internetFirstAt

    private fun fallBackToMesh(key: PacketKey) {
        // Clear the hold before pushing so heldForInternet stops blocking local links for this
        // packet.
        internetFirstAt.remove(key)
        val cur = currentStored(key) ?: return
        // This must be set before pushToNeighbours, otherwise pushInternetFirst would hold the
        // packet for the relay again.
        internetFellBack += key // fallBackAll() must not resubmit to the relay
        pushToNeighbours(cur)
        offerToIdleLinks(cur)
    }

    /** Every internet-first packet goes to the mesh now. */
    private fun fallBackAll() {
        if (internetFirstAt.isEmpty()) return
        log(MeshEvent.Log.Level.DEBUG, "internet first: ${internetFirstAt.size} packet(s) back to the mesh")
        // Iterate over a copy, since fallBackToMesh removes keys from internetFirstAt.
        for (key in internetFirstAt.keys.toList()) fallBackToMesh(key)
    }

    private fun internetFirstHousekeeping(now: Long) {
        if (internetFirstAt.isEmpty()) return
        // With no relay connected, nothing is gained by waiting out the window.
        if (!relayConnected()) {
            fallBackAll()
            return
        }
        // Due keys are collected first because fallBackToMesh changes the map while it runs.
        val due = internetFirstAt.entries.filter { now >= it.value }.map { it.key }
        for (key in due) fallBackToMesh(key)
    }

    private fun localLink(peer: NodeId, entry: StoredPacket): Link? =
        links.values.filter {
            it.peer == peer && it.state == LinkState.ACTIVE &&
                !it.isInternet() && allowedOn(it, entry)
        }.maxByOrNull { it.quality }

    // ── transmitting ───────────────────────────────────────────────────────────

    /** @return true if the frame was queued (caller may record routing marks). */
    private fun transmitStored(
        link: Link,
        entry: StoredPacket,
        ignoreForwardedTo: Boolean = false,
    ): Boolean {
        val peer = link.peer ?: return false
        // forwardedTo is per peer.
        if (!ignoreForwardedTo && peer in entry.forwardedTo) return false
        val size = entry.packet.encodedSize
        // An empty queue always accepts one frame, even one larger than maxQueuedBytes, so an
        // oversized packet is never blocked for good. With a limit of 64000, 60000 already queued
        // and a size of 8000, the link is marked backlogged.
        if (link.queuedDataBytes > 0 && link.queuedDataBytes + size > config.maxQueuedBytes) {
            link.backlogged = true
            return false
        }
        markForwarded(entry.key, peer)
        // LRU touch: while a packet still circulates it must not age out of the
        // dedupe memory just because it entered first.
        link.transmitted.remove(entry.key)
        link.transmitted[entry.key] = clock.nowMillis()
        // `transmitted` is insertion-ordered: the first entry is the oldest.
        while (link.transmitted.size > 512) link.transmitted.remove(link.transmitted.keys.first())
        // Own packets go out with their stored hop count and relayed ones with one more. The
        // inventory reports the same value.
        val wire = if (entry.own) entry.packet else entry.packet.withHopCount(entry.packet.hopCount + 1)
        if (!entry.own) stats.packetsRelayed++
        val ownMessage = entry.own && entry.packet.type == PacketType.MESSAGE
        if (ownMessage) advanceStatus(entry.packet.packetId, MessageStatus.FORWARDING)
        enqueue(link, Outgoing(wire.encode(), entry.key, ownMessage), entry.packet.type.queueRank)
        return true
    }

    // ── inventory ──────────────────────────────────────────────────────────────

    private fun offerToIdleLinks(entry: StoredPacket? = null) {
        val now = clock.nowMillis()
        activeLinks().forEach { link ->
            if (link.offered.isEmpty()) {
                if (entry == null) sendInventory(link)
                else if (offerable(entry, link, link.peer ?: return@forEach, now)) {
                    sendInventory(link)
                }
            }
        }
    }

    private fun offerable(entry: StoredPacket, link: Link, peerId: NodeId, now: Long): Boolean =
        forwardable(entry) &&
            peerId !in entry.forwardedTo &&
            entry.packet.senderId != peerId &&
            !entry.packet.isExpired(now) &&
            (config.fileRelayEnabled || entry.own || entry.packet.type.queueRank < 4) &&
            epidemicAllowed(entry, now) &&
            allowedOn(link, entry) &&
            !heldForInternet(entry, link, peerId)

    private fun sendInventory(link: Link) {
        val peerId = link.peer ?: return
        if (link.state != LinkState.ACTIVE || link.offered.isNotEmpty()) return
        // Inventory is skipped while the queue is more than half full, which leaves room for the
        // requested packets.
        if (link.queuedDataBytes > config.maxQueuedBytes / 2) return
        val now = clock.nowMillis()

        // In relay mode, only packets for this peer, or for destinations routed via it, are
        // offered.
        val candidates = if (!internetRelayMode) stored.values
        else {
            val keys = LinkedHashSet<PacketKey>()
            storedByDest[peerId]?.let(keys::addAll)
            for (destination in peers.destinationsVia(peerId)) {
                storedByDest[destination]?.let(keys::addAll)
            }
            keys.mapNotNull(stored::get)
        }
        val fresh = candidates.filter { entry ->
            offerable(entry, link, peerId, now)
        }.sortedWith(compareBy({ it.packet.type.queueRank }, { -it.packet.createdAt }))
            .take(256)
        if (fresh.isNotEmpty()) {
            // The sequence wraps from Int.MAX_VALUE - 1 back to 1, so it stays within
            // 1..Int.MAX_VALUE - 1.
            link.offerSeq = if (link.offerSeq >= Int.MAX_VALUE - 1) 1 else link.offerSeq + 1
            link.offered = fresh.mapTo(LinkedHashSet()) { it.key }
            link.offeredIds = fresh.mapTo(HashSet()) { it.packet.packetId }
            link.offeredAt = now
            sendControl(link, InventoryPayload(
                fresh.map { it.packet.packetId },
                fresh.map { it.packet.senderId.tag() },
                link.offerSeq,
                // Hop count as the receiver will see it, capped to one byte.
                fresh.map { entry ->
                    val actualHops = entry.packet.hopCount + if (entry.own) 0 else 1
                    actualHops.coerceAtMost(255)
                },
            ))
        }
    }

    // ── epidemic ───────────────────────────────────────────────────────────────

    /**
     * Packets with a known route flood after a short delay; ACKs sooner when boosted.
     * Unrouted packets spread freely for the first spray hops; beyond that they only
     * widen, with a delay doubling per hop, while full advertisers are around.
     */
    private fun epidemicAllowed(entry: StoredPacket, now: Long): Boolean {
        val p = entry.packet
        if (p.type.scope != PacketScope.ROUTED) return true
        if (peers.isDirect(p.destination) || peers.bestRoute(p.destination) != null) {
            return if (p.type == PacketType.ACK || p.type == PacketType.READ_ACK) {
                epidemicBoost.contains(entry.key) || now - entry.receivedAt >= config.ackEpidemicDelayMs
            } else {
                now - entry.receivedAt >= config.epidemicDelayMs
            }
        }
        // Own packets, and packets within the first spray hops, are always allowed.
        if (entry.own || p.hopCount < config.unroutedSprayHops) return true
        if (p.hopCount >= config.unroutedMaxHops || fullAdvertisers <= 0) return false
        // With a base of 1000 ms, 2 spray hops and hop count 4, the delay is 1000 shl 2 = 4000 ms.
        // The shift is capped at 16, which is 65536 times the base.
        val wideningDelay = config.unroutedWideningDelayMs shl
            (p.hopCount - config.unroutedSprayHops).coerceIn(0, 16)
        return now - entry.receivedAt >= wideningDelay
    }

    // ── routing ────────────────────────────────────────────────────────────────

    private fun routesChanged(destinations: Set<NodeId>) {
        for (dest in destinations) {
            val keys = storedByDest[dest] ?: continue
            for (key in keys.toList()) {
                stats.routeRechecks++
                routePushed[key]?.let { if (!peers.hasRoute(dest, it)) routePushed -= key }
                currentStored(key)?.let(::pushToNeighbours)
            }
        }
    }
}
