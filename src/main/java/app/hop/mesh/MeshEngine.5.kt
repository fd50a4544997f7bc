package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.Clock
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.SenderTrust
import app.hop.core.model.TransportKind
import app.hop.core.model.toHex
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerDirectory
import app.hop.core.protocol.Packet
import app.hop.core.protocol.PayloadCodec
import app.hop.core.protocol.PingPayload
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.VoiceRoomPayload

/**
 * The HOP node's protocol core. Time is read from the injected [Clock].
 *
 * @param identity the local node's keypair.
 * @param profile the local profile card.
 * @param crypto the crypto backend.
 * @param clock the time source.
 */
class MeshEngine(
    private val crypto: CryptoProvider,
    identity: Identity,
    profile: ProfileCard,
    private val clock: Clock = SystemClock,
) {
    /** The local node's id. */
    val nodeId: NodeId = identity.nodeId

    /** The local profile card. */
    var profileCard: ProfileCard = profile
        private set

    // ---- internal state ----------------------------------------------------

    private enum class LinkState {
        HANDSHAKING,
        ACTIVE,
    }

    private val partners = PartnerDirectory()
    private val links = LinkedHashMap<String, Link>()
    private val peers = PeerTable()
    private val seen = SeenCache()
    private val stored = LinkedHashMap<PacketKey, StoredPacket>() // insertion-ordered
    /**
     * One packet id can map to several stored keys.
     */
    private val storedById = hashMapOf<PacketId, MutableList<PacketKey>>()
    private val voiceRooms = VoiceRoomBoard()
    private val ownRooms = LinkedHashMap<String, OwnRoom>()
    private val outgoing = LinkedHashMap<PacketId, OutgoingRecord>()
    private val knownProfiles = LinkedHashMap<NodeId, ProfileCard>()
    private val blocked = hashSetOf<NodeId>()

    /** Unexpired voice rooms of unblocked hosts, described and labelled. */
    fun voiceRoomsNearby(): List<VoiceRoomInfo> {
        val now = clock.nowMillis()
        val described = voiceRooms.all()
            .filter { it.host !in blocked && now < it.expiresAt }
            .map { describeRoom(it) }
        // zip pairs rooms and labels by position and stops at the shorter list.
        return described.zip(RoomLabel.all(described, partnerNames())) { room, label -> room.with(label) }
    }

    /** The nearby voice room [roomId] of [host], or null if it is not listed. */
    fun voiceRoom(host: NodeId, roomId: ByteArray): VoiceRoomInfo? =
        voiceRoomsNearby().firstOrNull { it.host == host && it.roomId.contentEquals(roomId) }

    /** The label a room named [name] would get among the other nearby rooms. */
    fun voiceRoomLabel(host: NodeId, roomId: ByteArray, name: String): RoomLabel.Label {
        // The room itself is left out, so its own name never counts as a clash.
        val otherNames = voiceRoomsNearby()
            .filterNot { it.host == host && it.roomId.contentEquals(roomId) }
            .map { it.payload.name }
        return RoomLabel.of(name, partners.partnerOf(host, clock.nowMillis()), otherNames, partnerNames())
    }

    /** Set the participant count of an own room; false if the room is not ours. */
    fun setVoiceRoomParticipants(roomId: ByteArray, count: Int?): Boolean {
        val key = roomId.toHex()
        val room = ownRooms[key] ?: return false
        // The participant count is clamped to 0..1024, and null clears it. announcedAt is kept, so
        // only housekeeping, which composes from the requested settings, puts the new count on
        // air.
        ownRooms[key] = OwnRoom(
            room.payload,
            room.requested.copy(participants = count?.coerceIn(0, 1024)),
            room.announcedAt,
            room.key,
            room.withPartnerCert,
            room.hotspotInNearby,
        )
        return true
    }

    private fun describeRoom(r: VoiceRoomInfo): VoiceRoomInfo {
        val trust = trusted(r.host)
        val known = knownProfiles[r.host]?.takeUnless { it.hidden }
        return r.with(
            trust = trust,
            hostName = known?.displayName,
            partnerCert = partners.partnerOf(r.host, clock.nowMillis()),
        )
    }

    private fun onVoiceRoom(
        packet: Packet,
        payload: VoiceRoomPayload,
        trust: SenderTrust,
        cardName: String?,
        partner: PartnerCert?,
    ) {
        fun labelled(room: VoiceRoomInfo): VoiceRoomInfo {
            val described = room.with(trust, cardName, partner)
            // apply has finished before this runs, so the label is computed against the nearby
            // list that already includes the change.
            return described.with(RoomLabel.of(described, voiceRoomsNearby(), partnerNames()))
        }
        voiceRooms.apply(packet, payload, clock.nowMillis()) { isContact(it) }.forEach { change ->
            when (change) {
                is VoiceRoomBoard.Change.Seen -> emit(MeshEvent.VoiceRoomSeen(labelled(change.room)))
                is VoiceRoomBoard.Change.Updated -> emit(MeshEvent.VoiceRoomUpdated(labelled(change.room)))
                is VoiceRoomBoard.Change.Closed -> emit(
                    MeshEvent.VoiceRoomGone(
                        change.host,
                        change.roomId,
                        MeshEvent.VoiceRoomGone.Reason.CLOSED,
                    ),
                )
                VoiceRoomBoard.Change.Ignored -> Unit
            }
        }
    }

    private fun voiceRoomHousekeeping(now: Long) {
        voiceRooms.expire(now).forEach {
            emit(
                MeshEvent.VoiceRoomGone(
                    it.host,
                    it.roomId,
                    MeshEvent.VoiceRoomGone.Reason.EXPIRED,
                ),
            )
        }
        // The loop runs over a copy because announcing can replace entries in ownRooms.
        ownRooms.values.toList().forEach { room ->
            if (now - room.announcedAt >= VOICE_ROOM_MIN_REANNOUNCE_MS) {
                // The room is rebuilt from the requested settings; if that no longer fits, the
                // last announced payload is sent again.
                val payload = composeRoom(room.requested, room.withPartnerCert, room.hotspotInNearby)
                    .let { if (it.fits) it else room.payload }
                announceRoom(payload, room.requested, room.withPartnerCert, room.hotspotInNearby)
            }
        }
    }

    /** The hex room id of a voice-room packet, or null if the packet is not one. */
    private fun roomIdOf(packet: Packet): String? =
        (runCatching { PayloadCodec.decode(packet) }.getOrNull() as? VoiceRoomPayload)?.roomId?.toHex()

    fun messageStatus(id: PacketId): MessageStatus? = outgoing[id]?.status

    fun directPeers(): List<DirectPeer> = peers.directPeers()

    fun routes(): List<RouteRecord> = peers.allRoutes()

    fun reachableNodes(): Set<NodeId> = peers.reachableIds()

    fun knownProfile(id: NodeId): ProfileCard? = knownProfiles[id]

    fun knownProfiles(): List<ProfileCard> = knownProfiles.values.toList()

    /** Learn a profile card from outside the mesh; false if it does not verify. */
    fun importProfile(card: ProfileCard): Boolean {
        // Nothing is learned from a card that fails verification.
        if (!verifyProfile(crypto, card)) return false
        learnProfile(card, true)
        learnPartner(card.partnerCert, card.signingKey)
        return true
    }

    val storedPacketCount: Int
        get() = stored.size

    val seenCount: Int
        get() = seen.size

    /** Own messages not yet delivered. */
    fun pendingOwnMessages(): List<OutgoingRecord> =
        outgoing.values.filter { it.status < MessageStatus.DELIVERED }

    fun hasStored(id: PacketId): Boolean = storedById.containsKey(id)

    internal fun storedPackets(): List<StoredPacket> = stored.values.toList()

    fun linkCount(): Int = links.size

    /**
     * Snapshot of the mesh network view: direct peers plus indirect [RouteRecord]s,
     * with display name and status resolution and last-seen.
     */
    fun networkView(): NetworkView {
        fun card(id: NodeId): ProfileCard? = knownProfiles[id]
        val direct = peers.directPeers().map { p ->
            val k = card(p.nodeId)
            NetworkNode(
                id = p.nodeId,
                displayName = k?.displayName?.takeUnless { k.hidden }
                    ?: p.displayName.takeUnless { n -> n == "·" },
                hops = 1,
                via = null,
                lastSeenMs = p.lastSeen,
                capabilities = p.capabilities,
                reachableViaV6 = internetOnly(p.nodeId),
                status = k?.status,
                hiddenByUser = k?.hidden ?: (p.displayName == "·"),
            )
        }
        val indirect = peers.allRoutes().map { r ->
            val k = card(r.destination)
            NetworkNode(
                id = r.destination,
                displayName = if (k != null && !k.hidden) k.displayName else null,
                hops = r.hops,
                via = r.via,
                lastSeenMs = r.lastSeen,
                reachableViaV6 = internetOnly(r.via),
                status = k?.status,
                hiddenByUser = k?.hidden == true,
            )
        }
        // Nodes are ordered by hop count, then by name. "~" sorts after ASCII letters and digits,
        // so unnamed nodes usually come last within a hop count.
        val sorted = (direct + indirect).sortedWith(compareBy({ it.hops }, { it.displayName ?: "~" }))
        return NetworkView(
            localNodeId = nodeId,
            localDisplayName = profileCard.displayName,
            nodes = sorted,
            diagnosticsPending = pendingOwnMessages().size,
        )
    }

    /** Transport links currently tracked. */
    fun links(): List<LinkInfo> = links.values.map {
        LinkInfo(it.id, it.transport, it.peer, it.state == LinkState.ACTIVE, it.queue.size, it.rttMs, it.addressGroup)
    }

    /** How long ago the link last received a frame, in milliseconds; null if the link is unknown. */
    fun linkSilenceMs(linkId: String): Long? =
        links[linkId]?.let { (clock.nowMillis() - it.lastRx).coerceAtLeast(0L) }

    /**
     * Send a keepalive ping over every active link of an accepted transport [kinds] that has been
     * quiet for at least [quietMs] and has no probe outstanding; the probe ends after [timeoutMs].
     *
     * Returns the number of links probed this call.
     */
    fun probeLinks(
        quietMs: Long = LINK_PROBE_AFTER_MS,
        timeoutMs: Long = LINK_PROBE_TIMEOUT_MS,
        kinds: (TransportKind) -> Boolean = { true },
    ): Int {
        val now = clock.nowMillis()
        var probed = 0
        // An exception ends the whole pass, and links after the failing one go unprobed; the
        // return value still counts the probes sent before it.
        try {
            // The loop runs over a copy of the links, so changes to the map while sending do not
            // disturb it.
            for (link in links.values.toList()) {
                if (link.state != LinkState.ACTIVE) continue
                if (!kinds(link.transport)) continue
                // A link is probed only when none of its probes is outstanding and nothing has
                // arrived for quietMs; with the 5,000 ms default, a link last heard 3,000 ms ago
                // is skipped.
                if (link.probeDeadline != null || now - link.lastRx < quietMs) continue
                val nonce = randomLong()
                link.pingNonce = nonce
                link.pingSentAt = now
                link.probeSentAt = now
                // With the 10,000 ms default, a probe sent at 20,000 has its deadline at 30,000,
                // and the link is not probed again until the deadline is cleared.
                link.probeDeadline = now + timeoutMs
                sendControl(link, PingPayload(nonce, now))
                probed++
            }
        } catch (e: Exception) {
            internalError("probeLinks", e)
        }
        if (probed > 0) log(MeshEvent.Log.Level.INFO, "probing $probed link(s)")
        return probed
    }

    /**
     * Register a newly connected link (the handshake starts immediately).
     * @param addressGroup the link's address group, or null.
     */
    fun onLinkUp(
        linkId: String,
        transport: TransportKind,
        quality: Int = 0,
        addressGroup: String? = null,
    ) {
        // A repeated linkId leaves the existing link as it is and sends no second hello.
        if (links.containsKey(linkId)) return
        val link = Link(linkId, transport, quality, clock.nowMillis(), addressGroup)
        links[linkId] = link
        log(MeshEvent.Log.Level.DEBUG, "link up $linkId ($transport)")
        sendHello(link, null)
    }

    companion object {
        const val VOICE_ROOM_MIN_REANNOUNCE_MS = 300_000L
        private const val LINK_PROBE_AFTER_MS = 5_000L
        private const val LINK_PROBE_TIMEOUT_MS = 10_000L

        /** Placeholder display name for a node: "HOP " plus the first four hex digits of its id. */
        fun defaultName(node: NodeId): String = "HOP ${node.hex().take(4)}"
    }
}
