package app.hop.mesh

import app.hop.core.model.Capability
import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.RandomSource
import app.hop.core.model.SenderTrust
import app.hop.core.partner.PartnerDirectory
import app.hop.core.protocol.HelloPayload
import app.hop.core.protocol.Payload
import app.hop.core.protocol.PeerInfoPayload
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.RouteInfoPayload

/**
 * The core of the mesh. Links opening and closing, frames arriving, the
 * application's sends and the passing of time all go through here.
 *
 * The engine does no I/O of its own: frames leave through [LinkSink] and time
 * comes from the injected [Clock].
 */
class MeshEngine(
    private val sink: LinkSink,
    private val store: MeshStore,
    private val config: MeshConfig,
    private val clock: Clock,
    private val random: RandomSource,
    private val appVersion: String,
    val nodeId: NodeId,
    private val partners: PartnerDirectory,
    private var internetBridge: Boolean = false,
    var internetRelayMode: Boolean = false,
    private var trustOf: (NodeId) -> SenderTrust = { SenderTrust.STRANGER },
) {
    /** Our current profile card; sent in every hello. */
    var publicCard: ProfileCard? = null

    private var friends: Set<NodeId> = emptySet()
    private var extraCapabilities: Set<Capability> = emptySet()
    private var topologyDirty = false
    val stats = MeshStats()

    private val hiddenPublic = HashMap<NodeId, ProfileCard>()
    private val privatelyLearned = hashSetOf<NodeId>()
    private val lastHeard = HashMap<NodeId, Long>()

    private val links = LinkedHashMap<String, Link>()

    /** Known routes to other nodes. */
    private val peers = PeerTable(maxEntries = config.maxDestinations, peerTtlMs = config.routeTtlMs)

    /** Ids of packets already handled. */
    private val seen = SeenCache(
        capacity = config.seenCacheSize,
        byteQuota = config.seenCacheByteQuota,
        perSenderCap = config.senderForgetSize,
    )

    /** Outgoing messages of our own, keyed by packet id. */
    private val outgoing = LinkedHashMap<PacketId, OutgoingRecord>()

    private val knownProfiles = LinkedHashMap<NodeId, ProfileCard>()
    private val spreadPerOwner = LinkedHashMap<NodeId, TokenBucket>()
    private val pendingSpread = LinkedHashSet<NodeId>()
    private val spreadBudget = TokenBucket(
        capacity = SPREAD_BURST_CAPACITY,
        permitsPerSecond = SPREAD_WIDE_PERMITS_PER_SECOND,
        clock = clock,
    )

    /** The peer each stored packet was last pushed to. */
    private val routePushed = HashMap<PacketKey, NodeId>()

    // ---- outbound plumbing: at most config.sendWindow frames per link are in flight ----
    private val inFlight = HashMap<Long, InFlight>()
    private var nextSendId = 1L
    private class InFlight(val linkId: String, val frame: Outgoing)
    private enum class LinkState { HANDSHAKING, ACTIVE }

    /** A frame awaiting the wire; [storedId] is set for data frames and null for control frames. */
    private class Outgoing(
        val bytes: ByteArray,
        val storedId: PacketKey?,
        val ownMessage: Boolean,
    )

    private fun sendHello(link: Link, echo: ByteArray?) {
        /**
         * Records that this link has answered the peer's challenge.
         */
        if (echo != null) link.echoSent = true
        sendControl(
            link,
            HelloPayload(
                minVersion = 1,
                maxVersion = 1,
                capabilities = (if (config.voiceRooms) CAPABILITIES else CAPABILITIES - Capability.VOICE_ROOMS) +
                    extraCapabilities +
                    if (internetBridge) setOf(Capability.INTERNET_BRIDGE) else emptySet(),
                appVersion = appVersion,
                profile = publicCard,
                challenge = link.challenge,
                challengeEcho = echo,
                // Capped at the largest value the field carries.
                activeLinks = activeLinks().size.coerceAtMost(0xFFFF),
            ),
        )
    }

    private fun sendRouteInfo(link: Link, periodic: Boolean) {
        val peer = link.peer ?: return
        val now = clock.nowMillis()
        // Cleared even when the advertisement is unchanged and nothing is sent.
        link.routeInfoDue = false
        val routes =
            when {
                // An internet relay advertises no routes. A bridge advertises all of them; any
                // other node advertises none over an internet link and, elsewhere, leaves out
                // destinations reachable only over the internet.
                internetRelayMode -> emptyList()
                internetBridge -> peers.advertisementFor(peer, now, 64)
                link.isInternet() -> emptyList()
                else -> peers.advertisementFor(peer, now, 64) { dest, id ->
                    internetOnly(id ?: dest)
                }
            }
        val advertised = routes.map { it.nodeId to it.hops }
        // Resend only when the advertisement changed, unless this is the periodic refresh.
        if (periodic || advertised != link.lastAdvertised) {
            link.lastAdvertised = advertised
            link.lastRouteInfo = now
            sendControl(link, RouteInfoPayload(routes))
        }
    }

    private fun sendControl(link: Link, payload: Payload) {
        // Without a known peer the frame is addressed to broadcast.
        val packet = buildPacket(payload.type, link.peer ?: NodeId.BROADCAST, payload, 300L)
        enqueue(link, Outgoing(packet.encode(), null, false), payload.type.queueRank)
    }

    // Control frames share a bounded byte budget per link; once it overflows, further control frames are dropped.
    private fun enqueue(link: Link, frame: Outgoing, rank: Int) {
        val bytes = frame.bytes.size
        // Data frames are counted but never refused here; only control frames are bounded.
        if (frame.storedId == null) {
            if (link.queueOverflow || link.queuedControlBytes + bytes > config.maxQueuedControlBytes) {
                link.queueOverflow = true
                return
            }
            link.queuedControlBytes += bytes
        } else {
            link.queuedDataBytes += bytes
        }
        link.queue.enqueue(frame, rank, clock.nowMillis())
        pump(link)
    }

    private fun pump(link: Link) {
        // Stops once the link is closed or replaced under the same id, even mid-loop.
        while (link.inFlight < config.sendWindow && links[link.id] === link) {
            val frame = link.queue.poll(clock.nowMillis()) ?: break
            // Queue byte counters fall when a frame leaves the queue, not when the send completes.
            if (frame.storedId == null) link.queuedControlBytes -= frame.bytes.size
            else link.queuedDataBytes -= frame.bytes.size
            val sendId = nextSendId++
            inFlight[sendId] = InFlight(link.id, frame)
            link.inFlight++
            try {
                sink.send(link.id, sendId, frame.bytes)
            } catch (e: Exception) {
                inFlight.remove(sendId)
                link.inFlight = (link.inFlight - 1).coerceAtLeast(0)
                stats.sendFailures++
                undoForward(frame, link.peer)
                frame.storedId?.let(routePushed::remove)
                log(MeshEvent.Log.Level.WARN, "send on ${link.id} failed: ${e::class.simpleName}: ${e.message}")
                return
            }
        }
    }

    /** The active link to [peer] with the best quality. */
    private fun bestLink(peer: NodeId): Link? =
        links.values
            .filter { it.peer == peer && it.state == LinkState.ACTIVE }
            .maxByOrNull { it.quality }

    // Among the active links allowed to carry the packet, prefers a non-internet link, then the best quality.
    private fun bestLink(peer: NodeId, packet: StoredPacket): Link? =
        links.values
            .filter { it.peer == peer && it.state == LinkState.ACTIVE && allowedOn(it, packet) }
            .maxWithOrNull(compareBy<Link>({ !it.isInternet() }, { it.quality }))

    private fun activeLinks(): List<Link> = links.values.filter { it.state == LinkState.ACTIVE }

    private fun closeLink(link: Link) {
        sink.close(link.id)
        onLinkDown(link.id)
    }

    private fun flushTopology() {
        if (!topologyDirty) return
        // Cleared before sending, so changes raised while sending mark the topology dirty again.
        topologyDirty = false
        val now = clock.nowMillis()
        for (link in activeLinks()) {
            // Links advertised within routeInfoMinGapMs are only marked due.
            if (now - link.lastRouteInfo >= config.routeInfoMinGapMs) sendRouteInfo(link, periodic = false)
            else link.routeInfoDue = true
        }
        emit(MeshEvent.TopologyChanged)
    }

    private fun rememberSeen(key: PacketKey, expiresAt: Long) {
        // Evicted records leave the store before the new record is saved.
        val evicted = seen.add(key.id, key.sender, expiresAt)
        if (evicted.isNotEmpty()) store.deleteSeenRecords(evicted)
        store.saveSeen(SeenRecord(key.id, expiresAt, key.sender))
    }

    private fun internalError(where: String, failure: Exception) {
        stats.drop(DropReason.INTERNAL_ERROR)
        log(MeshEvent.Log.Level.WARN, "internal error in $where: ${failure::class.simpleName}: ${failure.message}")
    }

    // Friends are answered without calling trustOf.
    private fun isContact(sender: NodeId): Boolean = sender in friends || trusted(sender).isContact

    private fun trusted(sender: NodeId): SenderTrust =
        try { trustOf(sender) }
        catch (failure: Exception) {
            stats.listenerFailures++
            SenderTrust.STRANGER
        }

    private fun heardFrom(node: NodeId) {
        lastHeard[node] = clock.nowMillis()
        // Evicts the node heard from longest ago, one linear scan per removal, until the table is
        // back within config.maxKnownProfiles.
        while (lastHeard.size > config.maxKnownProfiles) lastHeard.remove(lastHeard.entries.minByOrNull { it.value }!!.key)
        emit(MeshEvent.PresenceChanged(node))
    }

    /** The profile card we may pass on for [sender], if any. */
    private fun passOn(sender: NodeId): ProfileCard? {
        // A hidden card is preferred; a visible card learned only privately is never passed on.
        val profile = hiddenPublic[sender] ?: knownProfiles[sender]?.takeUnless { sender in privatelyLearned }
        return profile?.let { withPartnerCert(it) }
    }

    /** Attaches the partner certificate on file to a visible card that lacks one. */
    private fun withPartnerCert(card: ProfileCard): ProfileCard {
        // Hidden cards and cards already carrying a certificate are returned unchanged.
        if (card.partnerCert != null || card.hidden) return card
        val cert = partners.partnerOf(card.nodeId, clock.nowMillis()) ?: return card
        return card.withPartnerCert(cert.encode())
    }

    /**
     * Stores a newer profile card for its owner; the bounded tables evict their oldest entries.
     * Returns true when a publicly received card updates one already known.
     */
    private fun learnProfile(profile: ProfileCard, privately: Boolean = false): Boolean {
        val node = profile.nodeId
        if (node == nodeId) return false // our own card arriving from elsewhere
        // 15 * 60 * 1000 = 900,000 ms; a card issued at now + 900,001 is ignored entirely.
        if (profile.issuedAt > clock.nowMillis() + 15 * 60 * 1000) return false // dated more than 15 minutes ahead
        var themeLag = false
        if (profile.hidden) {
            val current = hiddenPublic[node]
            // Long.MIN_VALUE makes any hidden card win when none is held for this node.
            if ((current?.issuedAt ?: Long.MIN_VALUE) < profile.issuedAt) {
                // Reports a lag only for a publicly received hidden card that replaces something
                // already known for this node.
                themeLag = !privately && (current != null || node in knownProfiles)
                hiddenPublic[node] = profile
            }
            while (hiddenPublic.size > config.maxKnownProfiles) hiddenPublic.remove(hiddenPublic.keys.first())
        } else if (!privately && (hiddenPublic[node]?.issuedAt ?: Long.MAX_VALUE) < profile.issuedAt) {
            hiddenPublic.remove(node) // a newer visible card replaces the hidden one
        }
        val current = knownProfiles[node]
        if (current != null) {
            if (!privately && !profile.hidden && profile.issuedAt == current.issuedAt && !current.hidden) {
                // The same visible card arrived publicly, so it no longer counts as privately learned.
                privatelyLearned.remove(node)
            }
            // A visible card with the same issuedAt as a held hidden card still replaces it.
            val privacyReinforcement = current.hidden && !profile.hidden && current.issuedAt == profile.issuedAt
            // An equal or older card is ignored, and a hidden card never displaces a visible one
            // for a friend.
            if ((current.issuedAt >= profile.issuedAt && !privacyReinforcement) ||
                profile.hidden && !current.hidden && node in friends
            ) return themeLag
        }
        // Re-insert so the most recently learned card sits last in eviction order.
        knownProfiles.remove(node)
        knownProfiles[node] = profile
        if (privately) privatelyLearned.add(node) else privatelyLearned.remove(node) // a public refresh can promote
        while (knownProfiles.size > config.maxKnownProfiles) {
            val lowest = knownProfiles.keys.iterator().next()
            knownProfiles.remove(lowest)
            // Keeps privatelyLearned limited to nodes still in knownProfiles.
            privatelyLearned.remove(lowest)
        }
        emit(MeshEvent.ProfileLearned(profile))
        // True for a public update of an existing entry, except the case where a visible card
        // replaced a hidden one of equal age.
        return themeLag || (
            !privately &&
            current != null &&
            (!current.hidden || profile.hidden || current.issuedAt != profile.issuedAt)
        )
    }

    private fun spreadUpdate(sender: NodeId, from: Link?) {
        if (internetRelayMode) return
        // Removing and re-inserting moves this owner to the end, so the eviction below drops the
        // owner whose bucket was used least recently.
        val perOwner = spreadPerOwner.remove(sender)
            ?: TokenBucket(3, 1000.0 / config.profileSpreadIntervalMs, clock)
        spreadPerOwner[sender] = perOwner
        while (spreadPerOwner.size > config.maxKnownProfiles) {
            spreadPerOwner.remove(spreadPerOwner.keys.first())
        }
        // Both buckets are checked before either is drawn from, so a refusal from one leaves the
        // other untouched.
        if (!perOwner.canAcquire() || !spreadBudget.canAcquire()) {
            pendingSpread += sender
            while (pendingSpread.size > config.maxKnownProfiles) pendingSpread.remove(pendingSpread.first())
            return
        }
        perOwner.tryAcquire()
        spreadBudget.tryAcquire()
        pendingSpread.remove(sender)
        // Both permits are already spent when no card can be passed on.
        val profile = passOn(sender) ?: return
        for (link in activeLinks()) {
            // Skips the link the update came in on and the owner's own links; non-bridges also
            // skip internet links and owners reachable only over the internet.
            if (link !== from && link.peer != sender && (internetBridge || (!link.isInternet() && !internetOnly(sender)))) {
                sendControl(link, PeerInfoPayload(listOf(profile)))
            }
        }
    }

    /** Retries queued profile spreads while the overall budget allows. */
    private fun spreadPending() {
        if (pendingSpread.isEmpty()) return
        // Iterates a copy because spreadUpdate removes from and adds to pendingSpread.
        for (sender in pendingSpread.toList()) {
            if (!spreadBudget.canAcquire()) return
            val perOwner = spreadPerOwner[sender]
            // An owner whose bucket was evicted gets a fresh one in spreadUpdate.
            if (perOwner == null || perOwner.canAcquire()) spreadUpdate(sender, from = null)
        }
    }

    /* ---- internals ---- */

    private fun randomLong(): Long {
        var value = 0L
        for (byte in random.nextBytes(8)) {
            // Big-endian assembly; masking with 0xFF stops a negative byte from sign-extending
            // over the bits already set.
            value = (value shl 8) or (byte.toLong() and 0xFF)
        }
        return value
    }

    companion object {
        private val CAPABILITIES = setOf(
            Capability.RELAY,
            Capability.STORE_AND_FORWARD,
            Capability.BROADCAST,
            Capability.SOS,
            Capability.READ_RECEIPTS,
            Capability.VOICE_ROOMS,
        )
    }
}
