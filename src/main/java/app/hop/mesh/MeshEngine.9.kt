package app.hop.mesh

import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.partner.PartnerDirectory
import app.hop.core.protocol.AckPayload
import app.hop.core.protocol.BroadcastPayload
import app.hop.core.protocol.MessagePayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.Payload
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.RequestPayload
import app.hop.core.protocol.SosPayload
import app.hop.core.protocol.VoiceRoomPayload

class MeshEngine(
    identity: Identity,
    store: Store,
    private val clock: Clock,
    private val config: MeshConfig = MeshConfig(),
) {
    /**
     * Called when a routed packet is stored for relay; the flag tells whether
     * a link towards its destination is known.
     */
    var onRelayStored: ((Packet, carried: Boolean) -> Unit)? = null

    val partners = PartnerDirectory(store, config.maxKnownPartners)
    var friends: Set<NodeId> = emptySet()
        private set
    private val nodeId = identity.nodeId
    private val stats = MeshStats()
    private val seen = SeenCache(config.seenCacheSize)

    private val unstoredFloods = LinkedHashMap<PacketId, UnstoredFlood>()

    private val stored = LinkedHashMap<PacketKey, StoredPacket>()
    private val storedById = HashMap<PacketId, MutableList<PacketKey>>()
    private val bySource = HashMap<String, HashMap<PacketType, LinkedHashSet<PacketKey>>>()
    private val originCounts = HashMap<Pair<NodeId, PacketType>, Int>()
    private val floodCounts = HashMap<PacketType, Int>()
    private val floodKeys = HashMap<PacketType, LinkedHashSet<PacketKey>>()
    private val floodAuthors = LinkedHashMap<Pair<NodeId, PacketType>, FloodAuthor>()
    private val newFloodAuthors: Map<PacketType, TokenBucket>
    private val knownProfiles = LinkedHashMap<NodeId, ProfileCard>()
    private val blocked = HashSet<NodeId>()
    private val hopStarved = LinkedHashMap<PacketId, PacketKey>()

    companion object {
        // Example: an id whose hex starts with "a1b2" gives "HOP a1b2".
        fun defaultName(node: NodeId): String = "HOP " + node.hex().take(4)
    }

    private enum class FloodAdmission { ADMITTED, REFUSED, NEW_AUTHOR_BUDGET }

    /** Rate bucket of one flood author and the creation time of its newest admitted SOS. */
    private class FloodAuthor(val bucket: TokenBucket, var newestCreatedAt: Long)

    private fun requestMissed(link: Link) {
        if (link.missed.isEmpty()) return
        val ids = ArrayList<Pair<PacketId, Long>>()
        val it = link.missed.entries.iterator()
        /**
         * At most 256 ids per request. The rest stay in link.missed for a later call.
         */
        while (it.hasNext() && ids.size < 256) {
            val entry = it.next()
            val id = entry.key
            val tag = entry.value
            // Each entry is removed even when it is already seen, so it is never asked for twice.
            it.remove()
            if (!seen.containsTag(id, tag)) ids.add(id to tag)
        }
        if (ids.isEmpty()) return
        /**
         * chosen and tags keep the same order, so index i of one matches index i of the other.
         */
        val chosen = ids.map { it.first }
        val tags = ids.map { it.second }
        expectRequested(link, chosen, tags)
        sendControl(link, RequestPayload(chosen, tags, 0))
    }

    private fun handleRouted(link: Link, packet: Packet, payload: Payload) {
        if (packet.destination == nodeId) {
            when (payload) {
                is AckPayload -> onAckForMe(packet, payload)
                is MessagePayload -> onMessageForMe(packet, payload)
                else -> log(MeshEvent.Log.Level.DEBUG, "${packet.type} for me not handled in this version")
            }
        } else {
            // An ack for another node is applied as an anti-packet before it is relayed onwards.
            if (payload is AckPayload) applyAntiPacket(packet, payload)
            relay(link, packet)
        }
    }

    private fun handleFlood(link: Link, packet: Packet, payload: Payload) {
        val origin = packet.senderId
        val broadcast = payload as? BroadcastPayload
        // Partner certificates are learned before the block check, so blocked senders still add to
        // the partner directory.
        broadcast?.let { learnPartner(it.partnerCert, packet.senderKey) }
        val voiceRoom = payload as? VoiceRoomPayload
        voiceRoom?.let { learnPartner(it.partnerCert, packet.senderKey) }
        // Blocked senders are not shown, but their floods are still relayed.
        if (origin !in blocked) {
            val trust = trusted(origin)
            val cardName = knownProfiles[origin]?.takeUnless { it.hidden }?.displayName
            val partner = partners.partnerOf(origin, clock.nowMillis())
            when {
                broadcast != null -> emit(MeshEvent.BroadcastReceived(
                    packet.packetId, origin, broadcast, packet.createdAt, packet.hopCount,
                    packet.expiresAt, trust, cardName, partner,
                ))
                payload is SosPayload -> emit(MeshEvent.SosReceived(
                    packet.packetId, origin, payload, packet.createdAt, packet.hopCount,
                    trust, cardName, partner,
                ))
                voiceRoom != null -> onVoiceRoom(packet, voiceRoom, trust, cardName, partner)
            }
            // Only packets from senders who are not blocked are protected in the seen cache.
            seen.protect(packet.packetId, origin, isContact(origin))
        }
        relay(link, packet)
    }

    /**
     * Per-author admission for SOS, broadcast and voice room floods: new
     * authors share a budget per type, and every author has its own rate limit.
     */
    private fun admitFlood(packet: Packet, payload: Payload): FloodAdmission {
        val type = packet.type
        if (type != PacketType.SOS && type != PacketType.BROADCAST && type != PacketType.VOICE_ROOM) {
            return FloodAdmission.ADMITTED
        }
        val key = packet.senderId to type
        val cancellation = payload as? SosPayload
        val cancelsNamedEarlier = cancellation?.cancels != null
        val author = floodAuthors[key]
        // Older than the newest admitted one, or equally old without being a cancellation.
        val superseded = author != null && (
            packet.createdAt < author.newestCreatedAt ||
                (packet.createdAt == author.newestCreatedAt && !cancelsNamedEarlier)
        )
        if (type == PacketType.SOS && superseded) {
            drop(DropReason.QUOTA, "superseded SOS from ${packet.senderId.short()}")
            return FloodAdmission.REFUSED
        }
        // Consume a NEW author's budget BEFORE creating their bucket.
        if (author == null) {
            // Friends and contacts skip the shared new-author budget. A refused stranger gets no
            // entry, so their next packet draws on the budget again.
            if (packet.senderId !in friends &&
                !trusted(packet.senderId).isContact() &&
                !newFloodAuthors.getValue(type).tryAcquire()
            ) {
                drop(DropReason.QUOTA, "too many new ${type} authors")
                return FloodAdmission.NEW_AUTHOR_BUDGET
            }
        }
        val (burst, intervalMs) = when (type) {
            PacketType.SOS -> config.sosPerAuthorBurst to config.sosPerAuthorIntervalMs
            PacketType.BROADCAST -> config.broadcastPerAuthorBurst to config.broadcastPerAuthorIntervalMs
            else -> config.voiceRoomPerAuthorBurst to config.voiceRoomPerAuthorIntervalMs
        }
        // Long.MIN_VALUE as the newest creation time means a first packet from a new author is
        // never treated as superseded.
        val authorEntry = author ?: FloodAuthor(
            TokenBucket(burst, 1000.0 / intervalMs, clock), Long.MIN_VALUE,
        )
        // Removing and re-inserting moves the author to the end, so the map keeps least recently
        // admitted authors first.
        floodAuthors.remove(key)
        floodAuthors[key] = authorEntry
        // Beyond maxKnownProfiles, the least recently admitted authors lose their bucket and SOS
        // time, and count as new authors again.
        while (floodAuthors.size > config.maxKnownProfiles) {
            floodAuthors.remove(floodAuthors.keys.first())
        }
        // A cancellation is not held back by the author's rate limit.
        if (!cancelsNamedEarlier && !authorEntry.bucket.tryAcquire()) {
            drop(DropReason.QUOTA, "$type rate of ${packet.senderId.short()}")
            return FloodAdmission.REFUSED
        }
        // Only SOS records its creation time. For other types newestCreatedAt stays
        // Long.MIN_VALUE, so they are never superseded.
        if (type == PacketType.SOS) authorEntry.newestCreatedAt = packet.createdAt
        return FloodAdmission.ADMITTED
    }

    /**
     * Makes room for a flood packet: newer packets of the same kind from the
     * same author replace older ones, and a full flood class gives up one victim.
     */
    private fun makeFloodRoom(packet: Packet) {
        val ids = floodKeys[packet.type]
        // Removing the author's older SOS first opens room for the newer one
        // instead of bouncing it at the cap.
        if (packet.type == PacketType.SOS && ids != null) {
            val older = ids.filter {
                it.sender == packet.senderId &&
                    it.sender != nodeId &&
                    (stored[it]?.packet?.createdAt ?: Long.MAX_VALUE) < packet.createdAt
            }
            for (key in older) removeStored(key)
        }
        // A room is also replaced by the same author's newer packet for that room.
        if (packet.type == PacketType.VOICE_ROOM && ids != null) {
            val newerIds = roomIdOf(packet)
            if (newerIds != null) {
                val candidates = ids.filter { it.sender == packet.senderId && it.sender != nodeId }
                val older = candidates.filter { key ->
                    val held = stored[key]?.packet
                    held != null && held.createdAt < packet.createdAt && roomIdOf(held) == newerIds
                }
                for (key in older) removeStored(key)
            }
        }
        val share = floodShare(packet.type)
        // A share of 0 means the type has no cap of its own. At most one victim is evicted per
        // call, so the class can stay full when nothing was evicted.
        if (share > 0 && (floodCounts[packet.type] ?: 0) >= share) {
            val victim = floodVictim(packet.type)
            if (victim != null) {
                removeStored(victim)
                stats.evicted += 1
            }
        }
    }

    private fun floodShare(type: PacketType): Int = when (type) {
        PacketType.SOS -> config.maxStoredSos
        PacketType.BROADCAST -> config.maxStoredBroadcasts
        PacketType.VOICE_ROOM -> config.maxStoredVoiceRooms
        else -> 0
    }

    /** Picks a packet of the source holding the most floods of this type, preferring strangers'. */
    private fun floodVictim(type: PacketType): PacketKey? {
        var worst: String? = null
        var largest = 0
        for ((source, per) in bySource) {
            val count = per[type]?.size ?: 0
            // With strict ">", a tie keeps the source found first, and HashMap iteration order
            // decides that.
            if (count > largest) {
                largest = count
                worst = source
            }
        }
        val source = worst ?: return null
        val candidates = bySource[source]?.get(type) ?: return null
        // Candidates keep insertion order, so the earliest-inserted packet of a stranger is taken.
        // Without strangers it falls back to the earliest of anyone.
        return candidates.firstOrNull { !trusted(it.sender).isContact() && it.sender !in friends }
            ?: candidates.firstOrNull()
    }

    // ---- Relay ------------------------------------------------------------

    private fun relay(link: Link, packet: Packet, retry: Boolean = false) {
        if (packet.hopCount >= packet.hopCeiling) {
            // Out of hops: remember only the packet's key, without storing it.
            hopStarved.remove(packet.packetId)
            // Removing first moves a repeated id to the newest end. The oldest ids go once more
            // than 4096 are held.
            hopStarved[packet.packetId] = packet.key
            while (hopStarved.size > 4096) hopStarved.remove(hopStarved.keys.first())
            drop(DropReason.NO_HOPS_LEFT, null)
            return
        }
        if (!config.relayEnabled) {
            drop(DropReason.RELAY_DISABLED, null)
            return
        }
        // A packet reusing the id of one of our own stored packets is refused.
        storedById[packet.packetId]?.let { existing ->
            if (existing.any { it.sender == nodeId }) {
                drop(DropReason.QUOTA, "id of an own packet from ${packet.senderId.short()}")
                return
            }
        }
        if (
            !config.fileRelayEnabled &&
            (packet.type == PacketType.FILE_META || packet.type == PacketType.FILE_CHUNK)
        ) {
            drop(DropReason.RELAY_DISABLED, null)
            return
        }
        // The per-origin quota is checked before any room is made, so a refused packet evicts
        // nothing.
        if ((originCounts[packet.senderId to packet.type] ?: 0) >= config.perOriginQuota) {
            drop(DropReason.QUOTA, "${packet.senderId.short()} ${packet.type}")
            return
        }
        val source = link.source()
        val entry = StoredPacket(
            packet = packet,
            storedAt = clock.nowMillis(),
            trusted = false,
            recipients = setOfNotNull(link.peer),
            sourceLinkKey = source,
        )
        // Flood classes make their own room before the general store does.
        if (packet.type.scope == PacketScope.FLOOD) makeFloodRoom(packet)
        // At most four stored voice rooms per author.
        if (packet.type == PacketType.VOICE_ROOM &&
            (originCounts[packet.senderId to packet.type] ?: 0) >= 4
        ) {
            drop(DropReason.QUOTA, "rooms of ${packet.senderId.short()}")
            return
        }
        if (!makeRoomFor(entry)) {
            // A flood that finds no room is recorded through floodNotStored, along with the retry
            // flag.
            if (packet.type.scope == PacketScope.FLOOD) floodNotStored(entry, retry)
            drop(DropReason.STORE_FULL, null)
            return
        }
        // Once stored, the flood no longer counts as unstored.
        if (packet.type.scope == PacketScope.FLOOD) unstoredFloods.remove(packet.packetId)
        putStored(entry, persist = true, source = source)
        stats.packetsStored++
        // Tell the hook whether a link towards the destination is known; its failures are ignored.
        val hook = onRelayStored
        if (hook != null && packet.type.scope == PacketScope.ROUTED) {
            runCatching { hook(packet, bestLink(packet.destination) != null) }
        }
        pushToNeighbours(entry)
        offerToIdleLinks(entry)
    }

}
