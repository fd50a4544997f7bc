package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.verifyPacket
import app.hop.core.model.Capability
import app.hop.core.model.Clock
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.protocol.Packet
import app.hop.core.protocol.PacketValidator
import app.hop.core.protocol.PayloadCodec
import app.hop.core.protocol.ProtocolError
import app.hop.core.protocol.ProtocolException

// This file is one part of the MeshEngine class. It holds the link teardown logic,
// the send-completion and receive paths, and the hub-proof bookkeeping.
// Members used here but declared in other parts of the class:
//   private fun Link.isInternet(): Boolean
//   private fun Link.isRelay(): Boolean
//   private fun relayConnected(): Boolean
//   private fun noteInternetArrival(link: Link, packet: Packet)
//   private fun RouteInfoPayload?.isFull(): Boolean
//   private fun onDuplicate(link: Link, packet: Packet, key: PacketKey)
//   private fun noteMissed(link: Link, decoded: Packet?, bytes: ByteArray?)
//   private fun handleLinkLocal(link: Link, packet: Packet, payload: Payload)
//   private fun applyRoutes(link: Link, payload: RouteInfoPayload)
//   private fun pushForLink(link: Link, routesVia: Boolean)
//   private fun handleRouted(link: Link, packet: Packet, payload: Payload)
//   private fun handleFlood(link: Link, packet: Packet, payload: Payload)
//   private fun admitFlood(packet: Packet, payload: Payload): FloodAdmission
//   private fun pushToNeighbours(entry: StoredPacket)
//   private fun fallBackAll()
//   private fun offerToIdleLinks(packet: StoredPacket? = null)
//   private fun sendInventory(link: Link)
//   private fun undoForward(frame: Outgoing, peer: NodeId?)
//   private fun advanceStatus(id: PacketId, status: MessageStatus)
//   private fun pump(link: Link)
//   private fun flushTopology()
//   private fun rememberSeen(key: PacketKey, expiresAt: Long)
//   private fun internalError(where: String, e: Exception)
//   private fun drop(reason: DropReason, detail: String? = null)
//   private fun log(level: MeshEvent.Log.Level, text: String)
//   private fun emit(event: MeshEvent)
//   private inner class Link
class MeshEngine(
    crypto: CryptoProvider,
    clock: Clock,
    config: MeshConfig,
    nodeId: NodeId,
) {
    /** Links currently advertising a full route table. */
    private var fullAdvertisers = 0
    private var internetBridge = false
    private var internetRelayMode = false
    private var topologyDirty = false

    private val crypto: CryptoProvider
    private val clock: Clock
    private val config: MeshConfig
    /** This node's id. */
    private val nodeId: NodeId

    /** Traffic counters. */
    private val stats: MeshStats

    /** Every open link, by transport link id. */
    private val links: LinkedHashMap<String, Link>

    /** Who is reachable, and by which links. */
    private val peers: PeerTable

    /** `(senderId, packetId)` pairs already seen. */
    private val seen: SeenCache

    /** Packets we carry, by key. */
    private val stored: LinkedHashMap<PacketKey, StoredPacket>

    /**
     * Which Internet bridge peer each sender was last heard through, and when.
     * Bounded by maxKnownProfiles * 4.
     */
    private val hubProof: LinkedHashMap<NodeId, HubProof>

    /** Our own messages, by packet id. */
    private val outgoing: LinkedHashMap<PacketId, OutgoingRecord>

    /** Stored packets already pushed, mapped to the peer they went to. */
    private val routePushed: HashMap<PacketKey, NodeId>

    /** Sends handed to the socket and not yet reported back, by send id. */
    private val inFlight: HashMap<Long, InFlight>

    /** Outcome of admitting a flood packet. */
    private enum class FloodAdmission { ADMITTED, REFUSED, NEW_AUTHOR_BUDGET }

    private class InFlight(val linkId: String, val frame: Outgoing)

    private enum class LinkState { HANDSHAKING, ACTIVE }

    /** A frame queued for a link; [storedId] is set when it carries a stored packet. */
    private class Outgoing(val bytes: ByteArray, val storedId: PacketKey?, val ownMessage: Boolean)

    // ------------------------------------------------------------------ links

    /** A link came down. Undo whatever it was carrying. */
    fun onLinkDown(linkId: String) {
        /**
         * Removing the link first means the later scans of links.values see only the links that
         * remain.
         */
        val link = links.remove(linkId) ?: return
        // A removed link no longer counts as a full advertiser.
        if (link.lastRoutes.isFull()) fullAdvertisers--

        // Frames queued on the dead link are released for other links.
        val stranded = link.queue.clear().toMutableList()
        // A send handed to the socket but never reported back is just as stuck.
        val unreported = inFlight.filter { it.value.linkId == linkId }
        /**
         * Dropping these entries makes a late onSendComplete for them return early, so a frame is
         * never undone twice.
         */
        unreported.forEach { (sendId, flight) ->
            inFlight.remove(sendId)
            stranded.add(flight.frame)
        }
        /**
         * A key can turn up as a stranded frame, in the transmit window and among the orphaned
         * pushes; the set pushes it once, in first-seen order.
         */
        val toPush = LinkedHashSet<PacketKey>()
        for (frame in stranded) {
            // Frames that carry no stored packet are discarded with the link, not requeued.
            val storedId = frame.storedId ?: continue
            undoForward(frame, link.peer)
            routePushed.remove(storedId)
            toPush.add(storedId)
        }

        val peer = link.peer
        if (peer != null && link.state == LinkState.ACTIVE) {
            // Unless another active link reaches the same peer, packets sent to it
            // over this link shortly before its last receive count as not forwarded.
            val sameNeighbourAlive = links.values.any { it.peer == peer && it.state == LinkState.ACTIVE }
            if (!sameNeighbourAlive) {
                // Only entries noted no earlier than 10 s before the last receive are reset; with
                // lastRx at 50_000, entries noted at 40_000 or later count.
                val windowOpen = link.lastRx - 10_000L
                for ((key, notedAt) in link.transmitted) {
                    if (notedAt < windowOpen) continue
                    val frame = stored[key] ?: continue
                    if (peer !in frame.forwardedTo) continue
                    // Removing the peer from forwardedTo lets pushToNeighbours choose it again
                    // later.
                    stored[key] = frame.copy(forwardedTo = frame.forwardedTo - peer)
                    routePushed.remove(key)
                    toPush.add(key)
                }
            }
        }
        val lostPeer = link.peer
        if (lostPeer != null && link.state == LinkState.ACTIVE) {
            val stillActive = links.values.filter { it.peer == lostPeer && it.state == LinkState.ACTIVE }
            // The transports of the remaining active links go in; a true result means no link to
            // the peer is left.
            val lostEntirely = peers.removeLink(lostPeer, linkId, stillActive.map { it.transport }.toSet())
            if (lostEntirely) {
                emit(MeshEvent.PeerDisconnected(lostPeer))
                log(MeshEvent.Log.Level.INFO, "peer ${lostPeer.short()} gone")
                // Whatever was pushed to the lost peer is pushed again elsewhere.
                val orphaned = routePushed.filterValues { it == lostPeer }.keys.toList()
                orphaned.forEach {
                    routePushed.remove(it)
                    toPush.add(it)
                }
            }
            topologyDirty = true
        }

        // Without an Internet relay left, fall back.
        if (link.isInternet() && Capability.INTERNET_RELAY in link.capabilities && !relayConnected()) {
            fallBackAll()
        }
        /**
         * Keys whose packet is no longer stored are skipped.
         */
        toPush.forEach { storedId -> stored[storedId]?.let { pushToNeighbours(it) } }
        // Moved work now has somewhere to go.
        if (toPush.isNotEmpty()) offerToIdleLinks()
        flushTopology()
    }

    /** The transport finished a send started on [linkId]. */
    fun onSendComplete(linkId: String, sendId: Long, success: Boolean) {
        val flight = inFlight[sendId]
        // An unknown send id, or one reported by a different link than it was started on, is
        // ignored.
        if (flight == null || flight.linkId != linkId) return
        inFlight.remove(sendId)
        val link = links[linkId]
        if (link != null) {
            // Clamped so a stray completion cannot drive the counter negative.
            link.inFlight = (link.inFlight - 1).coerceAtLeast(0)
        }
        if (success) {
            stats.packetsSent += 1L
            stats.bytesSent += flight.frame.bytes.size
            if (flight.frame.ownMessage) {
                // Own messages reach IN_MESH only once a send has actually succeeded.
                flight.frame.storedId?.let { advanceStatus(it.id, MessageStatus.IN_MESH) }
            }
        } else {
            stats.sendFailures += 1L
            // If the link is already gone the peer is null here.
            undoForward(flight.frame, link?.peer)
            flight.frame.storedId?.let { routePushed.remove(it) }
        }
        if (link != null) {
            pump(link)
            // Once the backlog has drained to half the limit, offer the link work again.
            if (link.backlogged && link.queuedDataBytes <= config.maxQueuedBytes / 2) {
                link.backlogged = false
                pushForLink(link, true)
                sendInventory(link)
            }
        }
    }

    // ------------------------------------------------------------------ receive

    fun onReceive(linkId: String, bytes: ByteArray) {
        val link = links[linkId]
        if (link == null) {
            drop(DropReason.UNKNOWN_LINK, "from unknown link $linkId")
            return
        }
        try {
            receive(link, bytes)
        } catch (e: Exception) {
            // Any exception from one packet is reported here and not passed back to the transport.
            internalError("packet on $linkId", e)
        }
    }

    private fun receive(link: Link, bytes: ByteArray) {
        val id = link.id
        val now = clock.nowMillis()
        stats.packetsReceived += 1L
        stats.bytesReceived += bytes.size
        val withinBudget = link.bucket.tryAcquire()
        // An over-budget packet may still pass if it answers one of our requests.
        val mayBeRequested = link.requested.isNotEmpty() && link.badRequested < 16
        if (!withinBudget && !mayBeRequested) {
            noteMissed(link, null, bytes)
            drop(DropReason.RATE_LIMITED, "link $id")
            return
        }
        val packet = try {
            Packet.decode(bytes)
        } catch (e: ProtocolException) {
            // A malformed over-budget packet is counted as rate limited, not malformed.
            drop(if (!withinBudget) DropReason.RATE_LIMITED else DropReason.MALFORMED, e.message ?: "")
            return
        }
        // Link-local packets never answer a request. takeRequested runs even within budget, so a
        // matching request is used up either way.
        val requested = packet.type.scope != PacketScope.LINK_LOCAL && link.takeRequested(packet)
        // The separate requested budget is drawn from only when the normal budget is spent.
        val answersRequest = !withinBudget && requested && link.requestedBucket.tryAcquire()
        if (!withinBudget && !answersRequest) {
            noteMissed(link, packet, null)
            drop(DropReason.RATE_LIMITED, "link $id")
            return
        }
        val error: ProtocolError? = PacketValidator.check(packet, now, nodeId)
        if (error != null) {
            // Each failed answer to a request counts toward the cap of 16.
            if (answersRequest) link.badRequested = link.badRequested + 1
            drop(DropReason.INVALID, "$error $packet")
            return
        }
        val key = packet.key
        if (packet.type.scope != PacketScope.LINK_LOCAL) {
            if (seen.contains(key.id, key.sender)) {
                // A duplicate addressed to us over a relay is still recorded as an Internet
                // arrival, but only after its signature checks out.
                if (link.isRelay() && packet.destination == nodeId && crypto.verifyPacket(packet)) {
                    noteInternetArrival(link, packet)
                }
                onDuplicate(link, packet, key)
                drop(DropReason.DUPLICATE, null)
                return
            }
            // The replay check applies only to packets this node delivers itself.
            if (deliverable(packet) && seen.isReplay(packet.packetId, packet.expiresAt)) {
                drop(DropReason.REPLAY, packet.toString())
                return
            }
        }
        // Signatures are checked after the seen check, so ordinary duplicates are dropped without
        // verifying them.
        if (!crypto.verifyPacket(packet)) {
            if (answersRequest) link.badRequested = link.badRequested + 1
            drop(DropReason.BAD_SIGNATURE, packet.toString())
            return
        }
        // lastRx moves only for packets that pass the signature check; onLinkDown measures its 10
        // s window from it.
        link.lastRx = now
        link.peer?.let { peers.touch(it, now) }
        val payload = try {
            PayloadCodec.decode(packet)
        } catch (e: ProtocolException) {
            if (answersRequest) link.badRequested = link.badRequested + 1
            drop(DropReason.MALFORMED, e.message ?: "")
            return
        }
        if (packet.type.scope == PacketScope.LINK_LOCAL) {
            handleLinkLocal(link, packet, payload)
        } else {
            // Link-local packets are handled during the handshake, but other packets need an
            // active link.
            if (link.state != LinkState.ACTIVE) {
                drop(DropReason.LINK_NOT_READY, packet.toString())
                return
            }
            if (link.isInternet()) {
                if (packet.type.scope == PacketScope.FLOOD) {
                    drop(DropReason.RELAY_DISABLED, "flood over internet")
                    return
                }
                // A node that is not a bridge accepts Internet packets only when they are
                // addressed to itself.
                if (!internetBridge && packet.destination != nodeId) {
                    drop(DropReason.RELAY_DISABLED, "not a bridge")
                    return
                }
            }
            if (packet.type.scope == PacketScope.ROUTED) {
                rememberSeen(key, packet.expiresAt)
                noteHubProof(link, packet, now)
                noteInternetArrival(link, packet)
                handleRouted(link, packet, payload)
            } else {
                if (packet.type == PacketType.VOICE_ROOM && !config.voiceRooms) {
                    // Remembered as seen so later copies are dropped as duplicates.
                    rememberSeen(key, packet.expiresAt)
                    drop(DropReason.REJECTED_BY_POLICY, "voice rooms off: $packet")
                    return
                }
                when (admitFlood(packet, payload)) {
                    // Not remembered as seen, so a later copy can still be admitted.
                    FloodAdmission.NEW_AUTHOR_BUDGET -> Unit
                    FloodAdmission.REFUSED -> rememberSeen(key, packet.expiresAt)
                    FloodAdmission.ADMITTED -> {
                        rememberSeen(key, packet.expiresAt)
                        handleFlood(link, packet, payload)
                    }
                }
            }
        }
        flushTopology()
    }

    // ----------------------------------------------------------- hub proofs

    private class HubProof(val hub: NodeId, val at: Long)

    /**
     * On a relay-mode node, record that [packet]'s sender was heard via [link]'s
     * Internet bridge peer and, when that proof is new or stale, apply the peer's
     * last route table if it lists the sender.
     */
    private fun noteHubProof(link: Link, packet: Packet, now: Long) {
        if (!internetRelayMode || !link.isInternet() || Capability.INTERNET_BRIDGE !in link.capabilities) return
        val peer = link.peer ?: return
        /**
         * A packet from the bridge peer itself is no proof that it reaches anyone else.
         */
        if (packet.senderId == peer) return
        // Only recent packets count as proof.
        if (now - packet.createdAt > 10 * 60 * 1000) return

        val senderId = packet.senderId
        /**
         * Removing and reinserting moves the sender to the end of insertion order, so the trim
         * below evicts the oldest proofs first; with maxKnownProfiles 100 at most 400 are kept.
         */
        val previous = hubProof.remove(senderId)
        hubProof[senderId] = HubProof(peer, now)
        while (hubProof.size > config.maxKnownProfiles * 4) {
            hubProof.remove(hubProof.keys.first())
        }

        // Route infos arriving less than 200 ms apart are held as pending.
        val routes = link.lastRoutes
        /**
         * This is true when there is no earlier proof, the proof came through another hub, or it
         * is older than hubProofTtlMs.
         */
        val firstContact = previous?.hub != peer || now - previous.at > config.hubProofTtlMs
        if (firstContact && routes != null && routes.entries.any { it.nodeId == senderId }) {
            // Only the first table held within 200 ms is kept pending; later ones do not overwrite
            // it.
            if (now - link.lastRouteInfoRx >= 200L) {
                applyRoutes(link, routes)
            } else if (link.pendingRoutes == null) {
                link.pendingRoutes = routes
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private fun hubMayRoute(hub: NodeId, dest: NodeId, now: Long): Boolean {
        // A trusted hub is always eligible; an unknown one must prove itself first.
        if (hub in config.trustedHubs) return true
        val proof = hubProof[dest] ?: return false
        // The proof must name the same hub and be no older than hubProofTtlMs.
        return proof.hub == hub && now - proof.at <= config.hubProofTtlMs
    }

    /** Packets this node delivers itself: every flood, and messages addressed to it. */
    private fun deliverable(packet: Packet): Boolean = packet.type.scope == PacketScope.FLOOD ||
        (packet.type == PacketType.MESSAGE && packet.destination == nodeId)
}
