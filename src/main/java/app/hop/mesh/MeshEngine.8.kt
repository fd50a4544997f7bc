package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.Capability
import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.model.TransportKind
import app.hop.core.protocol.PeerInfoPayload
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.Protocol
import app.hop.core.protocol.PushRegisterPayload
import app.hop.core.protocol.RequestPayload

internal class MeshEngine(
    private val crypto: CryptoProvider,
    private val clock: Clock,
    private val config: MeshConfig,
    private val nodeId: NodeId,
) {
    private val links = LinkedHashMap<String, Link>()

    private val peers = PeerTable(crypto)

    private val stored = LinkedHashMap<PacketKey, StoredPacket>()

    private val storedById = HashMap<PacketId, MutableList<PacketKey>>()

    private val storedByDest = HashMap<NodeId, LinkedHashSet<PacketKey>>()

    private val floodKeys = HashMap<PacketType, LinkedHashSet<PacketKey>>()

    private var hiddenFromStrangers = false

    private var internetBridge = false

    private var internetRelayMode = false

    private var pushRegistration: PushRegisterPayload? = null

    private var topologyDirty = false

    private val knownProfiles = LinkedHashMap<NodeId, ProfileCard>()

    private val profileRequests = HashMap<NodeId, ProfileRequest>()

    private val unstoredFloods = LinkedHashMap<PacketId, UnstoredFlood>()

    private var lastReserveAdmission = 0L

    private var friends: Set<NodeId> = emptySet()

    private enum class LinkState {
        HANDSHAKING,
        ACTIVE,
    }

    private class ProfileRequest(val at: Long, val attempts: Int)

    /** A flooded packet the store could not hold, kept until it expires. */
    private class UnstoredFlood(val key: PacketKey, val expiresAt: Long, var triedAt: Long)

    private fun activate(link: Link, card: ProfileCard) {
        val peer = link.candidate ?: return
        val now = clock.nowMillis()
        if (link.transport in ONE_LINK_PER_PEER) {
            val twin = links.values.firstOrNull {
                it !== link && it.peer == peer && it.state == LinkState.ACTIVE &&
                    it.transport == link.transport
            }
            if (twin != null) {
                // A twin heard from recently keeps its place and the new link is closed;
                // a quiet twin is closed and replaced by the new link.
                if (now - twin.lastRx < 2 * config.pingIntervalMs) {
                    log(MeshEvent.Log.Level.INFO, "second ${link.transport} link to ${peer.short()}: closing ${link.id}, keeping ${twin.id}")
                    closeLink(link)
                    return
                }
                log(MeshEvent.Log.Level.INFO, "${link.transport} link ${twin.id} to ${peer.short()} quiet, replaced by ${link.id}")
                closeLink(twin)
            }
        }
        /**
         * The new link is counted here, so a size of 1 means the peer has no other active link,
         * and only its first link is held to the budget.
         */
        val siblings = links.values.filter { (it.peer == peer && it.state == LinkState.ACTIVE) || it === link }
        val established = links.values.count { it.state == LinkState.ACTIVE }
        if (siblings.size == 1 && established >= config.maxLinks) {
            // Over the budget, a peer with fewer than two active links may take a reserve
            // slot, at most one admission every 30 seconds.
            val justifies = (link.peerActiveLinks ?: Int.MAX_VALUE) < 2
            // Example: maxLinks 8 and linkReserve 2 allow at most 10 active links, one more per 30
            // seconds.
            val heavenUnmoved = established < config.maxLinks + config.linkReserve &&
                now - lastReserveAdmission >= 30_000L
            if (!(justifies && heavenUnmoved)) {
                log(MeshEvent.Log.Level.INFO, "link budget (${config.maxLinks}) reached, closing ${link.id}")
                closeLink(link)
                return
            }
            lastReserveAdmission = now
        }
        link.peer = peer
        link.state = LinkState.ACTIVE
        link.lastRx = now

        val already = peers.direct(peer)
        peers.upsertDirect(
            DirectPeer(
                nodeId = peer,
                displayName = card.displayName,
                links = (already?.links ?: emptySet()) + link.id,
                transports = (already?.transports ?: emptySet()) + link.transport,
                capabilities = link.capabilities,
                version = link.version,
                connectedAt = already?.connectedAt ?: now,
                lastSeen = now,
            ),
        )
        if (already == null) {
            // Only on a peer's first link: while hidden from strangers, a friend with a known
            // profile is sent presence.
            if (hiddenFromStrangers && peer in friends) knownProfiles[peer]?.let { sendPresence(it.keys) }
            emit(MeshEvent.PeerConnected(peer, card, link.transport))
            log(MeshEvent.Log.Level.INFO, "peer ${peer.short()} '${card.displayName}' connected via ${link.transport}")
        }
        topologyDirty = true
        sendRouteInfo(link, periodic = true)
        sendCards(link, if (internetRelayMode) {
            emptyList()
        } else {
            peers.directPeers()
                .filter { it.nodeId != peer && (internetBridge || (!link.isInternet() && !internetOnly(it.nodeId))) }
                .mapNotNull { passOn(it.nodeId) }
                .take(32)
        })
        pushForLink(link, routesVia = false)
        sendInventory(link)
        /**
         * The push registration is sent only if the link offers its provider.
         */
        pushRegistration?.let { if (link.offersPush(it.provider)) sendControl(link, it) }
    }

    /**
     * Pushes over a link what is stored for its peer (and, with [routesVia], for the
     * destinations routed via it), the stored SOS floods and, towards an internet relay,
     * every routed packet.
     */
    private fun pushForLink(link: Link, routesVia: Boolean) {
        val peer = link.peer ?: return
        // A set, so a key matched by several rules is pushed once.
        val entries = LinkedHashSet<PacketKey>()
        storedByDest[peer]?.let(entries::addAll)
        if (routesVia) peers.destinationsVia(peer).forEach { target -> storedByDest[target]?.let(entries::addAll) }
        floodKeys[PacketType.SOS]?.let(entries::addAll)
        if (!internetRelayMode && link.isInternet() && Capability.INTERNET_RELAY in link.capabilities) {
            stored.values.forEach { if (it.packet.type.scope == PacketScope.ROUTED) entries.add(it.key) }
        }
        entries.forEach { stored[it]?.let(::pushToNeighbours) }
    }

    private fun sendCards(link: Link, cards: List<ProfileCard>) {
        // 64 bytes of the payload limit are kept free, and each card is charged 8 bytes over its
        // encoding.
        val room = Protocol.policy(PacketType.PEER_INFO).maxPayload - 64
        var batch = ArrayList<ProfileCard>()
        var size = 0
        fun flush() {
            if (batch.isNotEmpty()) {
                sendControl(link, PeerInfoPayload(batch))
                batch = ArrayList()
                size = 0
            }
        }
        cards.forEach { card ->
            val bytes = card.encode().size + 8
            // A card larger than the room left still goes, in a batch of its own.
            if (batch.isNotEmpty() &&
                (size + bytes > room || batch.size >= 32)
            ) flush()
            batch += card
            size += bytes
        }
        flush()
    }

    /** Learns the verified profiles of a peer-info message and answers the ones it asks for. */
    private fun handlePeerInfo(link: Link, info: PeerInfoPayload) {
        info.profiles.forEach { card ->
            if (!crypto.verifyProfile(card)) return@forEach
            // Only a newly learned profile is spread further.
            if (learnProfile(card)) spreadUpdate(card.nodeId, from = link)
            learnPartner(card.partnerCert, card.signingKey)
        }
        // In relay mode profiles are learned but requests for cards are not answered.
        if (internetRelayMode) return
        sendCards(link, info.wanted.mapNotNull(::passOn).take(32))
    }

    /**
     * Asks the peer for profiles we do not know. A node already asked is asked again
     * only after 10 seconds, doubled per earlier attempt up to five times.
     */
    private fun requestUnknownProfiles(link: Link, candidates: List<NodeId>) {
        val now = clock.nowMillis()
        fun askAgain(id: NodeId): Boolean {
            if (id == nodeId || id in knownProfiles) return false
            val earlier = profileRequests[id] ?: return true
            // Infix shl binds tighter than >=, so the wait is 10_000 shl n: 10 s after the first
            // ask, 20 s after the second, capped at 320 s from the sixth on.
            return now - earlier.at >= 10_000L shl minOf(earlier.attempts, 5)
        }
        val wanted = candidates.filter(::askAgain).take(32)
        if (wanted.isEmpty()) return
        wanted.forEach {
            // Attempts count from 0, so a first request is stored with attempts 0.
            val attempt = (profileRequests[it]?.attempts ?: -1) + 1
            profileRequests[it] = ProfileRequest(now, attempt)
        }
        // Resolved entries must not count against the cap; if that is not enough,
        // all requests are forgotten.
        if (profileRequests.size > config.maxKnownProfiles) {
            profileRequests.keys.removeAll { it in knownProfiles }
        }
        if (profileRequests.size > config.maxKnownProfiles) profileRequests.clear()
        sendControl(link, PeerInfoPayload(profiles = emptyList(), wanted = wanted))
    }

    private fun expectRequested(link: Link, ids: List<PacketId>, senders: List<Long>?) {
        val limit = clock.nowMillis()
        // Expired expectations go first, so only live ones count towards the 256 cap; ids past the
        // cap are not recorded.
        link.requested.entries.removeAll { it.value <= limit }
        ids.forEachIndexed { i, id ->
            if (link.requested.size < 256) {
                // The sender tag, when given, tells packets with the same id apart.
                link.requested[RequestedKey(id, senders?.get(i))] = limit + config.inventoryTimeoutMs
            }
        }
    }

    private fun handleRequest(link: Link, request: RequestPayload) {
        val peer = link.peer ?: return
        // Whether this request answers the link's current offers: by its offer sequence,
        // or, without one, by naming only offered ids.
        val mine = when (val answers = request.answers) {
            null -> link.offered.isNotEmpty() && request.packetIds.all { it in link.offeredIds }
            // Retry requests are sent with 0, so they never settle the link's offers.
            0 -> false
            link.offerSeq -> link.offered.isNotEmpty()
            else -> false
        }
        if (mine) {
            val requestedIds = request.packetIds.toHashSet()
            // Offered packets the request leaves out are marked as forwarded to this peer.
            link.offered.forEach { if (it.id !in requestedIds) markForwarded(it, peer) }
            link.offered = emptySet()
            link.offeredIds = emptySet()
        }
        val now = clock.nowMillis()
        request.packetIds.forEachIndexed { i, id ->
            // Without senders, every stored packet with the id matches.
            val wantedSender = request.senders?.get(i)
            // Iterates over a copy, so changes to the index while sending do not disturb the loop.
            storedById[id].orEmpty().toList().forEach { key ->
                if (wantedSender != null && key.sender.tag() != wantedSender) return@forEach
                val entry = stored[key] ?: return@forEach
                if (entry.packet.isExpired(now) || !forwardable(entry) ||
                    !allowedOn(link, entry)) {
                    return@forEach
                }
                if (peer !in entry.forwardedTo) {
                    transmitStored(link, entry); return@forEach
                }
                // Already marked as sent to this peer: resend once per link, for at most
                // 1024 keys.
                if (link.resent.size < 1024 && link.resent.add(key)) {
                    transmitStored(link, entry, again = true)
                }
            }
        }
        // With no offers outstanding, a fresh inventory follows.
        if (link.offered.isEmpty()) sendInventory(link)
    }

    /** Once the store has room again, asks the neighbours anew for floods it could not hold. */
    private fun retryUnstoredFloods(now: Long) {
        if (unstoredFloods.isEmpty()) return
        // Expired floods are dropped even while the store is full.
        unstoredFloods.values.removeAll { now >= it.expiresAt }
        if (!storeHasRoom()) return
        val due = unstoredFloods.values
            .filter { now - it.triedAt >= 10_000L }
            .take(256)
        if (due.isEmpty()) return
        due.forEach { it.triedAt = now }
        val ids = due.map { it.key.id }
        val senders = due.map { it.key.sender.tag() }
        activeLinks().forEach { link ->
            if (!link.isInternet() && link.peerExtended) {
                expectRequested(link, ids, senders)
                sendControl(link, RequestPayload(ids, senders, 0))
            }
        }
    }

    private companion object {
        /**
         * On these transports a peer keeps at most one active link per transport.
         */
        private val ONE_LINK_PER_PEER = setOf(
            TransportKind.BLUETOOTH_LE,
            TransportKind.NEARBY_CONNECTIONS,
            TransportKind.WIFI_AWARE,
            TransportKind.WIFI_DIRECT,
            TransportKind.APPLE_P2P,
        )
    }
}
