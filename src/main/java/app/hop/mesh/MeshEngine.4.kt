package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.SealException
import app.hop.core.crypto.SendFailure
import app.hop.core.crypto.openMessage
import app.hop.core.crypto.sealMessage
import app.hop.core.model.ChatContentKind
import app.hop.core.model.Clock
import app.hop.core.model.GeoPoint
import app.hop.core.model.KeyBundle
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.model.RandomSource
import app.hop.core.model.SenderTrust
import app.hop.core.model.toHex
import app.hop.core.partner.PartnerDirectory
import app.hop.core.protocol.AckPayload
import app.hop.core.protocol.BroadcastPayload
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.MessagePayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.PayloadCodec
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.Protocol
import app.hop.core.protocol.SosPayload
import app.hop.core.protocol.VoiceRoomPayload

class MeshEngine(
    private val identity: IdentityKeys,
    private val crypto: CryptoProvider,
    private val clock: Clock,
    private val random: RandomSource,
    private val config: MeshConfig = MeshConfig(),
    displayName: String? = null,
    private val installId: ByteArray = ProfileCard.newInstallId(random),
) {
    val nodeId: NodeId = identity.nodeId

    private var profileCard: ProfileCard = ProfileCard(
        displayName = displayName ?: defaultName(nodeId),
        nodeId = nodeId,
        publicKey = identity.keys.publicKey,
        signingKey = identity.keys.signingPublicKey,
        installId = installId,
        pushToken = null,
    )

    /**
     * The card shown to strangers. Equals [profileCard] unless the user chose
     * [hiddenFromStrangers].
     */
    private var publicCard: ProfileCard = profileCard
    private var hiddenFromStrangers: Boolean = false

    private val partners = PartnerDirectory(
        identity = identity,
        crypto = crypto,
        clock = clock,
        config = config,
        displayName = { nodeNameIn(it) },
        trustOf = { trusted(it) },
        emit = ::emit,
        publicCard = { publicCard },
        onChanged = { periodicFlush() },
    )
    private val partnerCertSentAt = LinkedHashMap<NodeId, Long>()

    // ============ flooded-packet state ============
    private val floodKeys = HashMap<PacketType, LinkedHashSet<PacketKey>>()
    private val voiceRooms = VoiceRoomBoard(clock)
    private val ownRooms = LinkedHashMap<String, OwnRoom>()

    // ============ durable inbox ============
    private val inbox = LinkedHashMap<PacketKey, InboxRecord>()
    private val blocked = HashSet<NodeId>()

    /**
     * Re-opens every kept inbox message and emits it again; one that no longer decrypts
     * is confirmed as delivered instead.
     */
    fun redeliverInbox() {
        // This iterates over a copy, so the inbox may change during the loop without breaking the
        // iteration.
        for (record in inbox.values.toList()) {
            val packet = record.packet
            // A packet that fails to decode, or that is not a MessagePayload, is confirmed as
            // delivered like an undecryptable one.
            val payload = runCatching { PayloadCodec.decode(packet) }.getOrNull()
                as? MessagePayload
            val content = payload?.let { openMessage(crypto, identity, packet, it) }
            if (content == null) {
                confirmDelivered(packet.packetId, packet.senderId) // no longer decryptable
                continue
            }
            emit(
                MeshEvent.MessageReceived(
                    messageId = packet.packetId,
                    from = packet.senderId,
                    senderKey = packet.senderKey,
                    content = content,
                    sentAt = packet.createdAt,
                    hops = packet.hopCount,
                    trust = trusted(packet.senderId),
                    partnerCert = partners.partnerOf(packet.senderId, clock.nowMillis()),
                )
            )
        }
    }

    fun setBlocked(user: NodeId, isBlocked: Boolean) {
        if (isBlocked) blocked.add(user) else blocked.remove(user)
        // Drop (and announce the drop for) any voice rooms a newly blocked host has.
        if (isBlocked) voiceRooms.removeHost(user).forEach { info ->
            emit(
                MeshEvent.VoiceRoomGone(
                    host = info.host, roomId = info.roomId,
                    reason = MeshEvent.VoiceRoomGone.Reason.BLOCKED,
                )
            )
        }
    }

    fun isBlocked(user: NodeId): Boolean = user in blocked

    // ============ intents ============

    /**
     * Send an encrypted message to a recipient known only by its [KeyBundle].
     */
    fun sendMessage(
        recipient: KeyBundle,
        content: ChatContent,
        lifetimeSec: Long = Protocol.policy(PacketType.MESSAGE).defaultLifetimeSec,
    ): PacketId {
        require(recipient.nodeId != nodeId) { "cannot message yourself" }
        val messageId = PacketId.generate(clock, random)
        // Lifetimes are clamped, not rejected. For example, 10 becomes 60, and anything above the
        // MESSAGE maximum becomes that maximum.
        val lifetime = lifetimeSec.coerceIn(60, Protocol.policy(PacketType.MESSAGE).maxLifetimeSec)
        val packet = try {
            seal(recipient, content, messageId, lifetime, track = true)
        } catch (e: SealException) {
            // A message that can't be sealed is reported as a failed delivery instead of thrown.
            failOutgoing(messageId, recipient.nodeId, lifetime, e.reason)
            // The id is still returned, so the caller can match the failure that failOutgoing
            // reports.
            return messageId
        }
        trackOutgoing(packet)
        originate(packet)
        return messageId
    }

    /**
     * Dry run of [sendMessage]'s sealing step: `null` if the message would seal, otherwise
     * the [SendFailure] it would fail with. Records no partner-certificate offer.
     */
    fun checkMessage(recipient: KeyBundle, content: ChatContent): SendFailure? = try {
        // This is untracked, so no partner-certificate offer is recorded. The generated id is
        // thrown away.
        seal(
            recipient, content, PacketId.generate(clock, random),
            Protocol.policy(PacketType.MESSAGE).defaultLifetimeSec,
        )
        null
    } catch (e: SealException) {
        e.reason
    }

    /** Seals one direct message. On TOO_LARGE it retries without the partner certificate,
     *  then without the sender card it added; any other failure, or the last variant
     *  failing, is thrown. */
    private fun seal(
        recipient: KeyBundle,
        content: ChatContent,
        messageId: PacketId,
        lifetimeSec: Long,
        track: Boolean = false,
    ): Packet {
        val now = clock.nowMillis()
        // When the content already has a certificate, no due one is fetched, and that content
        // certificate stays on every variant.
        val cert = if (content.partnerCert != null) {
            null // an explicit attachment wins
        } else {
            partnerCertDue(recipient.nodeId, now)
        }
        val certBytes = cert?.encode()
        val withCard = if (content.senderCard != null) content
        else content.withSenderCard(profileCard.encode())
        // These are tried from largest to smallest. With no due certificate and a card we added,
        // the list is [withCard, content], so two attempts are made.
        val variants = listOfNotNull(
            certBytes?.let { withCard.withPartnerCert(it) }, // full
            withCard,                                        // drop certificate
            if (content.senderCard == null) content else null, // drop card
        )
        for ((i, candidate) in variants.withIndex()) {
            try {
                // The order matters: only TOO_LARGE moves on to the next, smaller variant, and a
                // failure on the last variant is rethrown, so the loop always returns or throws.
                val packet = crypto.sealMessage(identity, recipient, candidate, messageId, lifetimeSec)
                // Record the offer made, and cap the bookkeeping. Untracked probes count
                // nothing: a hypothetical send must not consume a partner certificate.
                if (track && certBytes != null && candidate.partnerCert != null) {
                    // The key is removed before being put back so it moves to the end of the
                    // insertion order. Re-putting an existing key would keep its old place, and
                    // eviction would then drop a recent offer.
                    partnerCertSentAt.remove(recipient.nodeId)
                    partnerCertSentAt[recipient.nodeId] = now
                    while (partnerCertSentAt.size > config.maxKnownProfiles) {
                        // This evicts the oldest recorded offer first, which keeps the map at most
                        // maxKnownProfiles entries.
                        partnerCertSentAt.remove(partnerCertSentAt.keys.first())
                    }
                }
                return packet
            } catch (e: SealException) {
                if (e.reason != SendFailure.TOO_LARGE || i == variants.lastIndex) throw e
            }
        }
        // Never reached, because variants always holds at least withCard and a failure on the last
        // entry throws.
        error("unreachable")
    }

    /** [withPartnerCert] attaches our active partner certificate. */
    fun sendBroadcast(
        text: String,
        channel: String? = null,
        lifetimeSec: Long = Protocol.policy(PacketType.BROADCAST).defaultLifetimeSec,
        withPartnerCert: Boolean = true,
    ): PacketId {
        require(text.length <= 500) { "broadcast too long" }
        // Unlike sendMessage, an out-of-range broadcast lifetime is refused instead of clamped.
        require(lifetimeSec in 60..Protocol.policy(PacketType.BROADCAST).maxLifetimeSec) { "broadcast lifetime out of range" }
        val cert = if (withPartnerCert) activePartnerCert()?.encode() else null
        val payload = BroadcastPayload(
            text = text,
            senderName = publicCard.displayName,
            channel = channel,
            partnerCert = cert,
        )
        // A broadcast that no longer fits with the certificate attached is refused.
        if (cert != null && !payload.fits) throw IllegalArgumentException("broadcast too long for the partner certificate")
        val packet = buildPacket(
            type = PacketType.BROADCAST,
            destination = app.hop.core.model.NodeId.BROADCAST,
            payload = payload,
            lifetimeSec = lifetimeSec,
        )
        originate(packet)
        return packet.packetId
    }

    fun sendSos(
        text: String?,
        location: GeoPoint?,
        batteryPercent: Int?,
        cancels: PacketId? = null,
        locatedAt: Long? = null,
        revealName: Boolean = false,
    ): PacketId {
        // The public card may hide our identity from strangers; [revealName] overrides
        // that for this one send.
        val name = (if (hiddenFromStrangers && !revealName) publicCard else profileCard).displayName
        val packet = buildPacket(
            type = PacketType.SOS,
            destination = app.hop.core.model.NodeId.BROADCAST,
            payload = SosPayload(
                senderName = name,
                text = text,
                location = location,
                batteryPercent = batteryPercent,
                cancels = cancels,
                locatedAt = locatedAt?.takeIf { location != null },
            ),
        )
        // Only our newest SOS stays stored: drop our earlier ones before sending this.
        val superseded = floodKeys[PacketType.SOS].orEmpty().filter { it.sender == nodeId }
        superseded.forEach { removeStored(it) }
        originate(packet)
        return packet.packetId
    }

    /**
     * Sends an encrypted SOS to one contact. The location is omitted unless the contact
     * is verified in person or [allowUnverifiedLocation] is set.
     */
    fun sendSosToContact(
        recipient: KeyBundle,
        text: String?,
        location: GeoPoint?,
        batteryPercent: Int?,
        locatedAt: Long? = null,
        cancelled: Boolean = false,
        allowUnverifiedLocation: Boolean = false,
    ): PacketId {
        // Location only for a contact verified in person, unless explicitly allowed.
        val shareLocation = location != null &&
            (allowUnverifiedLocation || trusted(recipient.nodeId) == SenderTrust.VERIFIED_IN_PERSON)
        val chatContent = ChatContent(
            kind = ChatContentKind.SOS,
            text = text,
            location = if (shareLocation) location else null,
            sos = ChatContent.SosInfo(
                cancelled = cancelled,
                locatedAt = locatedAt.takeIf { shareLocation },
                batteryPercent = batteryPercent,
            ),
        )
        // The SOS default lifetime goes through sendMessage, which clamps it to the MESSAGE policy
        // range.
        return sendMessage(recipient, chatContent, Protocol.policy(PacketType.SOS).defaultLifetimeSec)
    }

    /** Sends a read receipt for [messageId] to its original sender. No-op toward ourselves. */
    fun sendReadReceipt(messageId: PacketId, originalSender: NodeId) {
        if (originalSender == nodeId) return
        originate(
            buildPacket(
                PacketType.READ_ACK,
                originalSender,
                AckPayload(PacketType.READ_ACK, messageId, clock.nowMillis()),
            )
        )
    }

    /** Host a mesh voice room, flooded. Returns the announcement packet id. */
    fun openVoiceRoom(
        payload: VoiceRoomPayload,
        withPartnerCert: Boolean = true,
        hotspotInNearby: Boolean = false,
    ): PacketId {
        if (!config.voiceRooms) {
            throw IllegalStateException("voice rooms are off in this build (MeshConfig.voiceRooms)")
        }
        require(!payload.closed) { "use closeVoiceRoom" }
        val key = payload.roomId.toHex()
        // Re-announcing a room we already host doesn't count against the limit.
        val freshening = key in ownRooms
        // Example: while hosting two rooms, re-announcing either one passes, but a third new room
        // is refused.
        require(freshening || ownRooms.size < 2) { "at most 2 rooms at once" }
        val built = composeRoom(payload, withPartnerCert, hotspotInNearby)
        // composeRoom has already dropped the certificate if needed, so failing here means the
        // room itself is too large.
        require(built.fits) { "voice room announcement over the 2 KiB limit" }
        return announceRoom(built, payload, withPartnerCert, hotspotInNearby)
    }

    /** Stamps the public display name and, if asked, our partner certificate. Without
     *  [hotspotInNearby] the hotspot endpoint is left out (still flagged available). */
    private fun composeRoom(
        payload: VoiceRoomPayload,
        withPartnerCert: Boolean,
        hotspotInNearby: Boolean,
    ): VoiceRoomPayload {
        val cert = if (withPartnerCert) activePartnerCert()?.encode() else null
        val stamped = payload.copy(displayName = publicCard.displayName, partnerCert = cert)
        // The endpoint is removed but still flagged as available, so peers know a hotspot exists
        // without learning where it is.
        val scoped = if (hotspotInNearby || stamped.hotspot == null) stamped
        else stamped.copy(hotspot = null, hotspotAvailable = true)
        // Drop the optional certificate, never the room, when the announcement doesn't fit.
        return if (scoped.fits) scoped else scoped.copy(partnerCert = null)
    }

    /**
     * Stores and floods the announcement, replacing the one this room had before.
     */
    private fun announceRoom(
        payload: VoiceRoomPayload,
        requested: VoiceRoomPayload,
        withPartnerCert: Boolean,
        hotspotInNearby: Boolean,
    ): PacketId {
        val key = payload.roomId.toHex()
        // Drop the stored announcement this room had before.
        val old = ownRooms.remove(key)
        // The old stored announcement goes before the new packet is originated, so at most one is
        // stored per room.
        old?.let { removeStored(it.key) }
        val packet = buildPacket(PacketType.VOICE_ROOM, app.hop.core.model.NodeId.BROADCAST, payload)
        // A close removes the room; it leaves the own-rooms map so the quota frees.
        if (!payload.closed) {
            ownRooms[key] = OwnRoom(
                payload, requested, clock.nowMillis(),
                packet.key, withPartnerCert,
                hotspotInNearby,
            )
        }
        originate(packet)
        return packet.packetId
    }

    /**
     * Announces that a room we host is closed. Returns null if we don't host [roomId].
     */
    fun closeVoiceRoom(roomId: ByteArray): PacketId? {
        val room = ownRooms[roomId.toHex()] ?: return null
        // Keep the whole announcement, only flip the flag.
        val closed = room.payload.copy(closed = true)
        // The originally requested payload is kept as the basis for a later re-announcement or
        // code.
        val superseded = room.requested
        return announceRoom(closed, superseded, room.withPartnerCert, room.hotspotInNearby)
    }

    /** Rooms we host right now, as announced. */
    fun ownVoiceRooms(): List<VoiceRoomPayload> = ownRooms.values.map { it.payload }

    /**
     * Room spec for a JOIN CODE, or null for a room we don't host. Without
     * [includeHotspot] the hotspot is left out entirely.
     */
    fun ownVoiceRoomForCode(roomId: ByteArray, includeHotspot: Boolean): VoiceRoomPayload? {
        val room = ownRooms[roomId.toHex()] ?: return null
        // This is built from the requested spec, not the announced one, so the hotspot is as
        // requested. It always uses the current public name and never a certificate.
        val basis = room.requested.copy(displayName = publicCard.displayName, partnerCert = null)
        return if (includeHotspot) {
            // When the endpoint is included, the flag stays set only if no endpoint is known.
            basis.copy(hotspotAvailable = basis.hotspotAvailable && basis.hotspot == null)
        } else {
            basis.copy(hotspot = null, hotspotAvailable = false)
        }
    }

    /** A default human name from a node id (HOP ABCD). */
    companion object {
        /**
         * The name uses the first four hex characters of the node id.
         */
        fun defaultName(node: NodeId): String = "HOP ${node.hex().take(4)}"
    }
}
