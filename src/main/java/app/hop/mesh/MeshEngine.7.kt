package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.constantTimeEquals
import app.hop.core.crypto.verifyPacket
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.Capability
import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.protocol.HelloPayload
import app.hop.core.protocol.InventoryPayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.Payload
import app.hop.core.protocol.PeerInfoPayload
import app.hop.core.protocol.PingPayload
import app.hop.core.protocol.PongPayload
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.ProtocolException
import app.hop.core.protocol.PushRegisterPayload
import app.hop.core.protocol.RequestPayload
import app.hop.core.protocol.RouteInfoPayload

class MeshEngine(
    private val crypto: CryptoProvider,
    private val myCard: ProfileCard,
    private val store: MeshStore,
    private val clock: Clock,
    private val config: MeshConfig,
) {
    private val nodeId = myCard.nodeId

    private val links = LinkedHashMap<String, Link>()
    private val peers = PeerTable()
    private val seen = SeenCache()
    private val stored = LinkedHashMap<PacketKey, StoredPacket>()
    /**
     * One packet id can map to several keys, one per sender.
     */
    private val storedById = HashMap<PacketId, List<PacketKey>>()
    private val ackForMessage = LinkedHashMap<PacketKey, PacketId>()
    private val hopStarved = LinkedHashMap<PacketId, PacketKey>()
    private val unstoredFloods = LinkedHashMap<PacketId, UnstoredFlood>()
    private val improvedResent = LinkedHashSet<PacketKey>()

    private var fullAdvertisers = 0
    private var topologyDirty = false
    private var internetRelayMode = false

    private enum class LinkState { HANDSHAKING, ACTIVE }

    /** A flood relayed without being stored; a later copy of it may be relayed again. */
    private class UnstoredFlood(val key: PacketKey, val expiresAt: Long, var triedAt: Long)

    /**
     * Handles a packet that was already seen. A duplicate still updates
     * forwarding state and hop counts of stored packets, acknowledges a
     * message for this node again, and is relayed again when it was
     * hop-starved or an unstored flood.
     */
    private fun onDuplicate(link: Link, packet: Packet, key: PacketKey) {
        /**
         * Duplicates on links that are still handshaking are ignored.
         */
        if (link.state != LinkState.ACTIVE) return
        val peer = link.peer ?: return
        val entry = stored[key]
        val isMessageForMe =
            packet.type == PacketType.MESSAGE && packet.destination == nodeId &&
                ackForMessage.containsKey(key)

        /**
         * This applies only to a copy of the exact hop-starved key that still has hop room below
         * its ceiling.
         */
        val starvedReplay = entry == null && hopStarved[key.id] == key &&
            packet.hopCount < packet.hopCeiling

        // An unstored flood may be relayed again. The signature check below keeps a malformed copy from using this exception.
        val unstoredFlood = entry == null && unstoredFloods[key.id]?.key == key &&
            !link.isInternet()

        /**
         * Plain duplicates of unstored packets stop here, before any signature work.
         */
        if (entry == null && !isMessageForMe && !starvedReplay && !unstoredFlood) return
        /**
         * A stored entry is matched by its signature and signing bytes, which avoids a fresh
         * verification. Unstored copies must verify on their own.
         */
        val authentic = if (entry != null) sameSigned(entry.packet, packet) else verifyPacket(crypto, packet)
        if (!authentic) {
            return
        }

        if (entry != null) markForwarded(key, peer)
        if (isMessageForMe) onDuplicateMessageForMe(key)

        // Record a shorter distance copy before the plain duplicate branch discards it. The peer already has the bytes, so this is distance convergence rather than another flood.
        if (entry != null && !entry.own && packet.hopCount < entry.packet.hopCount) {
            // markForwarded may have replaced the entry in stored, so the current one is read
            // again instead of using the earlier snapshot.
            val refreshed = stored[key] ?: return
            improveHops(refreshed, packet.hopCount, peer, link)
        }

        if (starvedReplay) {
            // The starved record is removed before relaying, so each record allows only one
            // replay.
            hopStarved.remove(key.id)
            relay(link, packet)
            return
        }
        if (unstoredFlood) relay(link, packet, retry = true)
    }

    private fun sameSigned(a: Packet, b: Packet): Boolean =
        a.signature.contentEquals(b.signature) && a.signingInput().contentEquals(b.signingInput())

    /** Stores the smaller hop count and, when few hops were left, sends the packet once more to peers it already went to. */
    private fun improveHops(entry: StoredPacket, hopCount: Int, from: NodeId, link: Link) {
        // Improvements are rate-limited per link.
        if (!link.improveBucket.tryAcquire()) return

        val improved = entry.copy(packet = entry.packet.withHopCount(hopCount))
        stored[entry.key] = improved
        // Voice room packets are kept in memory only.
        if (improved.packet.type != PacketType.VOICE_ROOM) store.savePacket(improved)

        if (forwardable(improved)) {
            val ceiling = improved.packet.hopCeiling
            // These are the hops left after the old copy's next hop. With ceiling 8 and an old hop
            // count of 5, this is 8 - 6 = 2, so it qualifies. A new hop count of 3 then passes 3 +
            // 1 < 8, and the packet is resent.
            val damageRemaining = ceiling - (entry.packet.hopCount + 1)
            // improvedResent.add makes this resend happen at most once per packet key.
            if (damageRemaining <= 2 && hopCount + 1 < ceiling && improvedResent.add(entry.key)) {
                // The set is bounded at 4096 entries, and the oldest inserted key goes first.
                while (improvedResent.size > 4096) improvedResent.remove(improvedResent.first())
                for (id in entry.forwardedTo) {
                    // The peer that delivered the shorter copy and the original sender need no
                    // resend.
                    if (id == from || id == improved.packet.senderId) continue
                    bestLink(id, improved)?.let { transmitStored(it, improved, again = true) }
                }
            }
            pushToNeighbours(improved)
            offerToIdleLinks(improved)
        }
    }

    /** Records a packet not yet seen from a peer with extended links, so it can be requested later. */
    private fun noteMissed(link: Link, decoded: Packet?, bytes: ByteArray?) {
        if (link.state != LinkState.ACTIVE || !link.peerExtended) return
        // At most 4096 missed packets are kept per link, and further ones are not recorded.
        if (link.missed.size >= 4096) return
        val packet = decoded ?: try {
            // Callers pass bytes whenever decoded is null. Undecodable bytes are ignored.
            Packet.decode(bytes!!)
        } catch (e: ProtocolException) {
            return
        }
        if (packet.type.scope == PacketScope.LINK_LOCAL) return
        if (!seen.contains(packet.packetId, packet.senderId)) {
            // Entries are keyed by packet id, so a later sender with the same id overwrites an
            // earlier one.
            link.missed[packet.packetId] = packet.senderId.tag()
        }
    }

    // ------------------------------------------------------------- timers

    fun tick() {
        // An exception is reported and does not propagate, so later ticks still run.
        try { housekeeping() }
        catch (e: Exception) { internalError("tick", e) }
    }

    private fun housekeeping() {
        val now = clock.nowMillis()

        expireStore(now)
        retryUnstoredFloods(now)
        val aged = seen.purge(now)
        if (aged.isNotEmpty()) store.deleteSeenRecords(aged)
        peers.expireRoutes(now, config.routeTtlMs).also {
            if (it.urgent) topologyDirty = true
            if (it.changed.isNotEmpty()) routesChanged(it.changed)
        }

        // closeLink can remove links, so the loop runs over a copy.
        for (link in links.values.toList()) {
            // A peer that stopped reading: its send queue has run over.
            if (link.queueOverflow) {
                log(MeshEvent.Log.Level.WARN, "send queue overflow ${link.id}: peer not reading")
                closeLink(link)
                continue
            }
            if (link.state == LinkState.HANDSHAKING && now - link.openedAt > config.handshakeTimeoutMs) {
                log(MeshEvent.Log.Level.WARN, "handshake timeout ${link.id}")
                closeLink(link)
                continue
            }
            if (now - link.lastRx > config.linkTimeoutMs) {
                log(MeshEvent.Log.Level.WARN, "link timeout ${link.id}")
                closeLink(link)
                continue
            }
            // A probe that is not answered by its deadline closes the link.
            link.probeDeadline?.let { deadline ->
                if (link.lastRx > link.probeSentAt) {
                    // peer answered, link is still good
                    link.probeDeadline = null
                } else if (now >= deadline) {
                    log(MeshEvent.Log.Level.WARN, "probe timeout ${link.id}: no answer, closing")
                    closeLink(link)
                }
            }
            // The probe branch can close the link without continuing, so membership is checked
            // again here.
            if (!links.containsKey(link.id) || link.state != LinkState.ACTIVE) continue

            // At most one ping is outstanding per link, and a matching pong clears it.
            if (now - link.lastRx > config.pingIntervalMs && link.pingNonce == null) {
                val nonce = randomLong()
                link.pingNonce = nonce
                link.pingSentAt = now
                sendControl(link, PingPayload(nonce, now))
            }
            if (now - link.lastRouteInfo >= config.routeInfoIntervalMs) {
                sendRouteInfo(link, periodic = true)
            } else if (link.routeInfoDue && now - link.lastRouteInfo >= config.routeInfoMinGapMs) {
                sendRouteInfo(link, periodic = false)
            }
            if (link.offered.isNotEmpty() && now - link.offeredAt > config.inventoryTimeoutMs) {
                // An unanswered offer is forgotten after the inventory timeout.
                link.offered = emptySet(); link.offeredIds = emptySet()
            }
            // The values in requested are deadlines, and expired requests are dropped.
            if (link.requested.isNotEmpty()) link.requested.entries.removeAll { it.value <= now }

            // Routes that arrived too soon after the previous ones are applied once 200 ms have passed.
            link.pendingRoutes?.let { pending ->
                if (now - link.lastRouteInfoRx >= 200) applyRoutes(link, pending)
            }

            requestMissed(link)
            sendInventory(link)
        }
        voiceRoomHousekeeping(now)
        internetFirstHousekeeping(now)
        spreadPending()

        // Topology is flushed last, so all route changes from this tick go out together.
        flushTopology()
    }

    // ---------------------------------------------------------- link-local

    private fun handleLinkLocal(link: Link, packet: Packet, payload: Payload) {
        if (payload is HelloPayload) {
            handleHello(link, packet, payload)
            return
        }
        // Hello is the only payload accepted before activation. Everything else needs an active
        // link from the established peer.
        if (link.state != LinkState.ACTIVE || link.peer != packet.senderId) {
            drop(DropReason.LINK_NOT_READY, packet.toString())
            return
        }
        when (payload) {
            is RouteInfoPayload -> {
                // In internet relay mode, only bridges and trusted hubs may advertise routes.
                if (internetRelayMode && !link.capabilities.contains(Capability.INTERNET_BRIDGE) &&
                    !config.trustedHubs.contains(packet.senderId)
                ) {
                    drop(DropReason.RELAY_DISABLED, "routes from a non-hub")
                    return
                }
                if (clock.nowMillis() - link.lastRouteInfoRx >= 200) {
                    applyRoutes(link, payload)
                    return
                }
                // Routes arriving within 200 ms of the last applied ones wait here. A newer
                // payload replaces an older waiting one, and housekeeping applies it later.
                link.pendingRoutes = payload
            }
            is PeerInfoPayload -> handlePeerInfo(link, payload)
            is InventoryPayload -> {
                val senders = payload.senders
                val now = clock.nowMillis()
                // Indices of offered packets worth requesting.
                val wanted = payload.packetIds.indices.filter { i ->
                    val id = payload.packetIds[i]
                    val sender = senders?.get(i)
                    val hop = payload.hops?.get(i)
                    val matching = (storedById[id] ?: emptyList())
                        .filter { sender == null || it.sender.tag() == sender }
                    val flood = unstoredFloods[id]
                    // An unstored flood is requested again only off internet links, at most every
                    // 10 s, and only while the store has room.
                    if (matching.isEmpty() && !link.isInternet() && flood != null &&
                        (sender == null || flood.key.sender.tag() == sender) &&
                        now - flood.triedAt >= 10_000 && storeHasRoom()
                    ) {
                        true
                    } else if (hop != null && sender != null && matching.isEmpty() && seen.containsTag(id, sender)) {
                        val starved = hopStarved[id]?.sender
                        starved != null && starved.tag() == sender && hop < 8
                    } else if (hop != null && matching.isNotEmpty()) {
                        matching.any { key ->
                            stored[key]?.let { !it.own && it.packet.hopCount > hop } == true
                        }
                    } else if (sender == null) {
                        !seen.containsId(id) && matching.isEmpty()
                    } else {
                        !seen.containsTag(id, sender) && matching.isEmpty()
                    }
                }
                val ids = wanted.map { payload.packetIds[it] }
                // Tags stay index-aligned with ids, or are null when the inventory has no senders.
                val tags = if (senders != null) wanted.map { senders[it] } else null
                // Requests are recorded before sending, so that replies can be matched.
                expectRequested(link, ids, tags)
                sendControl(link, RequestPayload(ids, tags, payload.offer))
            }
            is RequestPayload -> handleRequest(link, payload)
            is PingPayload -> sendControl(link, PongPayload(payload.nonce, payload.sentAt))
            is PushRegisterPayload -> onPushRegister(link, packet, payload)
            is PongPayload -> {
                val pingNonce = link.pingNonce
                // A pong with a stale or unknown nonce is ignored. Only the outstanding ping sets
                // rttMs.
                if (pingNonce != null && payload.nonce == pingNonce) {
                    link.rttMs = clock.nowMillis() - link.pingSentAt
                    link.pingNonce = null
                }
            }
            else -> drop(DropReason.INVALID, "unexpected ${packet.type}")
        }
    }

    private fun applyRoutes(link: Link, payload: RouteInfoPayload) {
        link.pendingRoutes = null
        val peer = link.peer
        if (peer == null || link.state != LinkState.ACTIVE) return
        val now = clock.nowMillis()
        link.lastRouteInfoRx = now
        // fullAdvertisers counts links whose last RouteInfo is full. The old payload is uncounted
        // before it is replaced, so the counter stays in step.
        if (link.lastRoutes.isFull()) fullAdvertisers--
        link.lastRoutes = payload
        if (payload.isFull()) fullAdvertisers++
        val entries = if (internetRelayMode) {
            payload.entries.filter { hubMayRoute(peer, it.nodeId, now) }
        } else {
            payload.entries
        }
        peers.applyRouteInfo(peer, entries, now, 8, config.routeTtlMs).also {
            if (it.urgent) topologyDirty = true
            if (it.changed.isNotEmpty()) routesChanged(it.changed)
        }
        requestUnknownProfiles(link, entries.map { it.nodeId })
    }

    // ----------------------------------------------------------- handshake

    private fun handleHello(link: Link, packet: Packet, hello: HelloPayload) {
        val card = hello.profile
        // The card's key must be the packet's sender key, and the card must verify on its own.
        if (!card.signingKey.contentEquals(packet.senderKey) || !verifyProfile(crypto, card)) {
            drop(DropReason.BAD_HELLO, "profile does not match sender")
            closeLink(link); return
        }
        val node = packet.senderId
        val known = link.peer ?: link.candidate
        // This rejects a link to ourselves and a link whose peer changes identity mid-handshake.
        if (node == nodeId || (known != null && known != node)) {
            drop(DropReason.BAD_HELLO, "self link or identity change on ${link.id}")
            closeLink(link); return
        }
        // This node speaks protocol version 1 only.
        val version = minOf(hello.maxVersion, 1)
        if (version < maxOf(hello.minVersion, 1)) {
            drop(DropReason.VERSION_MISMATCH, "peer ${hello.minVersion}..${hello.maxVersion}")
            closeLink(link); return
        }
        hello.echo?.let {
            // The echo must equal the challenge this link sent. The comparison is constant-time.
            if (!it.constantTimeEquals(link.challenge)) {
                drop(DropReason.BAD_HELLO, "wrong challenge echo")
                closeLink(link); return
            }
        }

        link.candidate = node
        link.peerCard = card
        link.capabilities = hello.capabilities
        link.version = version
        link.peerActiveLinks = hello.activeLinks
        // A peer that reports activeLinks is treated as extended, and only such peers have missed
        // packets tracked.
        link.peerExtended = hello.activeLinks != null
        // The card has been verified against the sender, so it may be learned here.
        if (learnProfile(card)) spreadUpdate(card.nodeId, from = link)
        learnPartner(card.partnerCert, card.signingKey)

        // Our hello, carrying their challenge, goes out only once per link.
        if (!link.echoSent) sendHello(link, echo = hello.challenge) // answer their challenge
        // The link activates only once the peer has echoed our challenge, and only from
        // HANDSHAKING.
        if (hello.echo != null && link.state == LinkState.HANDSHAKING) activate(link, card)
    }
}
