package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.InviteToken
import app.hop.core.crypto.openMessage
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.ChatContentKind
import app.hop.core.model.Clock
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketPriority
import app.hop.core.model.PacketType
import app.hop.core.model.ProfileText
import app.hop.core.partner.PartnerDirectory
import app.hop.core.protocol.AckPayload
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.MessagePayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.ProfileCard

class MeshEngine(
    private val identity: IdentityKeys,
    private val crypto: CryptoProvider,
    private val store: MeshStore,
    private val clock: Clock,
    private val config: MeshConfig = MeshConfig(),
) {

    companion object {
        fun defaultName(node: NodeId): String = "HOP " + node.hex().take(4)
    }

    private var fullName: String? = null

    private val nodeId = NodeId.of(identity.verifyKey)
    private val stats = store.loadStats() ?: MeshStats()
    private val partners = PartnerDirectory()
    private val presenceOut = LinkedHashMap<PacketId, NodeId>()

    private val peers = PeerTable()
    private val seen = SeenCache(config.seenCapacity)
    private val stored = LinkedHashMap<PacketKey, StoredPacket>()
    private val storedById = HashMap<PacketId, MutableList<PacketKey>>()
    private val outgoing = LinkedHashMap<PacketId, OutgoingRecord>()
    private val inbox = LinkedHashMap<PacketKey, InboxRecord>()
    private val knownProfiles = LinkedHashMap<NodeId, ProfileCard>()
    private val blocked = HashSet<NodeId>()
    // message key -> id of the ack we sent for it
    private val ackForMessage = LinkedHashMap<PacketKey, PacketId>()
    // acks this node originated, capped at config.maxOwnAcks
    private val ownAcks = LinkedHashSet<PacketKey>()

    // Floods relayed without being stored, remembered (at most 256) for retries
    private val unstoredFloods = LinkedHashMap<PacketId, UnstoredFlood>()
    // decides whether a sender that is neither verified nor pending may message us
    private var acceptPrivateMessage: (NodeId) -> Boolean = { false }

    private val invites = InviteBook()
    private val strangerVerifyBudget = TokenBucket(
        config.strangerVerifyRatePerMin, config.strangerVerifyRatePerMin)
    private val reAckAt = LinkedHashMap<NodeId, Long>()
    private val fullNameAt = LinkedHashMap<NodeId, Long>()

    private class UnstoredFlood(
        val key: PacketKey,
        val expiresAt: Long,
        var triedAt: Long,
    )

    private fun floodNotStored(entry: StoredPacket, retry: Boolean) {
        val packet = entry.packet
        // Removing first moves a retried flood to the newest position, so the 256 cap evicts the
        // least recently tried.
        unstoredFloods.remove(packet.packetId) // refresh position on retry
        unstoredFloods[packet.packetId] =
            UnstoredFlood(packet.key, packet.expiresAt, clock.nowMillis())
        while (unstoredFloods.size > 256) {
            unstoredFloods.remove(unstoredFloods.keys.first())
        }
        // Only on the first pass, emergency floods are pushed straight to direct peers, skipping
        // the sender and peers already holding a copy.
        if (!retry && packet.priority == PacketPriority.EMERGENCY && forwardable(entry)) {
            val relay = packet.withHopCount(packet.hopCount + 1).encode()
            for (peer in peers.directPeers()) {
                if (peer.nodeId == packet.senderId ||
                    peer.nodeId in entry.forwardedTo) continue
                val link = bestLink(peer.nodeId, entry) ?: continue
                // An empty queue always takes the relay, even one larger than maxQueuedBytes; a
                // non-empty queue takes it only if the total stays within the limit.
                val busy = link.queuedDataBytes > 0 &&
                    link.queuedDataBytes + relay.size > config.maxQueuedBytes
                if (busy) continue
                stats.packetsRelayed++
                enqueue(link, Outgoing(relay, entry.key, false), packet.type.queueRank)
            }
        }
    }

    private fun onMessageForMe(packet: Packet, message: MessagePayload) {
        val source = packet.senderId
        if (source in blocked) {
            drop(DropReason.BLOCKED, source.short())
            return
        }
        // Verified contacts, pending invite owners and accepted senders pass;
        // anyone else may only send a verify while an invite is live and the
        // stranger budget allows it.
        val allowed = invites.verifiedHere.containsKey(source) ||
            invites.pending.values.any { it.owner == source && !it.confirmed } ||
            acceptPrivateMessage(source)
        // The stranger budget is spent before decryption, so unknown senders can cost at most the
        // bucket's rate in decrypt attempts, and only while an invite token is live.
        if (!allowed && (!invites.hasLiveTokens(clock.nowMillis()) || !strangerVerifyBudget.tryAcquire())) {
            drop(DropReason.REJECTED_BY_POLICY, source.short())
            return
        }
        val content = openMessage(crypto, identity, packet, message)
        if (content == null) {
            drop(DropReason.DECRYPT_FAILED, packet.toString())
            return
        }
        // A stranger who got through the budget may only deliver a VERIFY; any other kind is
        // dropped after decryption.
        if (!allowed && content.kind != ChatContentKind.VERIFY) {
            drop(DropReason.REJECTED_BY_POLICY, source.short())
            return
        }
        // The card must be signed for the sender's own node id
        val senderCard = content.senderCard
        var card: ProfileCard? = null
        if (senderCard != null) {
            val decoded = runCatching { ProfileCard.decode(senderCard) }.getOrNull()
            // The card is used only if its node id matches the sender and its signature checks
            // out, so nobody can present another node's profile.
            if (decoded != null && decoded.nodeId == source && verifyProfile(crypto, decoded)) {
                learnProfile(decoded, true)
                learnPartner(decoded.partnerCert, decoded.signingKey)
                card = decoded
            }
        }
        learnPartner(content.partnerCert, packet.senderKey)
        heardFrom(source)
        if (content.kind.isControl()) {
            when (content.kind) {
                ChatContentKind.VERIFY -> onVerify(packet, content, card)
                ChatContentKind.VERIFY_ACK -> onVerifyAck(packet, content)
                ChatContentKind.PROFILE_PRIVATE -> onPrivateProfile(packet, content)
                else -> log(MeshEvent.Log.Level.DEBUG, "presence from ${source.short()}")
            }
            // Presence is not protected in the seen cache; the other control kinds and chat
            // messages are.
            if (content.kind != ChatContentKind.PRESENCE) {
                seen.protect(packet.packetId, source, isContact(source))
            }
        } else {
            stats.messagesDelivered++
            if (config.durableInbox) keepInInbox(packet)
            emit(MeshEvent.MessageReceived(packet.packetId, source, packet.senderKey,
                content, packet.createdAt, packet.hopCount, trusted(source),
                partners.partnerOf(source, clock.nowMillis())))
            log(MeshEvent.Log.Level.INFO,
                "message ${packet.packetId} from ${source.short()} after ${packet.hopCount} hop(s)")
            seen.protect(packet.packetId, source, isContact(source))
        }
        // Every message that passes the checks is acked, control kinds included.
        val ack = buildPacket(PacketType.ACK, source,
            AckPayload(PacketType.ACK, packet.packetId, clock.nowMillis()))
        ackForMessage[packet.key] = ack.packetId
        // Insertion order makes the cap drop the oldest message-to-ack mappings first.
        while (ackForMessage.size > config.seenCapacity) {
            ackForMessage.remove(ackForMessage.keys.first())
        }
        originate(ack)
    }

    private fun onVerify(packet: Packet, content: ChatContent, card: ProfileCard?) {
        val source = packet.senderId
        val raw = content.inviteToken ?: return
        val token = InviteToken(raw)
        // The verify ack is sealed to the card's keys, so a verify without a usable card cannot be
        // answered.
        if (card == null) {
            stats.verificationsRejected++
            log(MeshEvent.Log.Level.DEBUG, "verify without a card from ${source.short()}")
            return
        }
        val now = clock.nowMillis()
        invites.prune(now)
        val hex = token.hex()
        val spent = invites.spent[hex]
        if (spent != null) {
            if (spent.node != source) {
                stats.verificationsRejected++
                return
            }
            // Repeated verify with our spent token: re-send the ack, at most every 30 s
            val last = reAckAt[source]
            // At most one re-ack per 30_000 ms per node. Removing before inserting moves the node
            // to the end, so the 64-entry cap evicts the node re-acked longest ago.
            if (last == null || now - last >= 30_000L) {
                reAckAt.remove(source)
                reAckAt[source] = now
                while (reAckAt.size > 64) {
                    reAckAt.remove(reAckAt.keys.first())
                }
                sendQuiet(card.keys,
                    ChatContent(ChatContentKind.VERIFY_ACK, inviteToken = token.bytes), 86_400L)
            }
            return
        }
        val issued = invites.issued[hex]
        // Issued tokens are honoured for 600_000 ms (10 min); a negative age from a clock step
        // back also rejects.
        if (issued != null && now - issued.issuedAt in 0L..600_000L) {
            // The token moves from issued to spent, so a repeat verify takes the spent branch and
            // only re-acks the same node.
            invites.issued.remove(hex)
            invites.spent[hex] = InviteBook.Spent(token, source, now)
            invites.verifiedHere.remove(source)
            invites.verifiedHere[source] = now
            invites.prune(now)
            saveInvites()
            stats.verificationsAccepted++
            log(MeshEvent.Log.Level.INFO, "contact ${source.short()} verified in person (invite token)")
            emit(MeshEvent.ContactVerified(source, card, now))
            sendQuiet(card.keys,
                ChatContent(ChatContentKind.VERIFY_ACK, inviteToken = token.bytes), 86_400L)
            if (fullName != null) shareFullName(card.keys)
            return
        }
        stats.verificationsRejected++
        log(MeshEvent.Log.Level.DEBUG, "verify with an unknown or expired token from ${source.short()}")
    }

    private fun onVerifyAck(packet: Packet, content: ChatContent) {
        val source = packet.senderId
        val raw = content.inviteToken ?: return
        val token = InviteToken(raw)
        val now = clock.nowMillis()
        val pending = invites.pending[token.hex()]
        if (pending != null && !pending.confirmed && pending.owner == source &&
            now - pending.sentAt in 0L..87_000_000L) {
            pending.confirmed = true
            invites.verifiedHere.remove(source)
            invites.verifiedHere[source] = now
            invites.prune(now)
            saveInvites()
            // Once confirmed, the stored verify stops being retried.
            presenceOut.remove(pending.verifyId)
            removeStored(PacketKey(pending.verifyId, nodeId))
            log(MeshEvent.Log.Level.INFO, "verification confirmed by ${source.short()}")
            val card = knownProfiles[source]
            emit(MeshEvent.VerifyAcknowledged(source, card, now))
            // The name goes out only if this node already holds the sender's card.
            if (fullName != null && card != null) shareFullName(card.keys)
            return
        }
        log(MeshEvent.Log.Level.DEBUG, "unexpected or repeated verify ack from ${source.short()}")
    }

    private fun onPrivateProfile(packet: Packet, content: ChatContent) {
        val source = packet.senderId
        if (!isVerifiedInPerson(source)) {
            drop(DropReason.REJECTED_BY_POLICY, "full name from unverified ${source.short()}")
            return
        }
        // Ignore names older than the newest one already taken from this sender
        val last = fullNameAt[source]
        // Replays and same-timestamp duplicates are ignored, so an older name never overwrites a
        // newer one.
        if (last != null && packet.createdAt <= last) return
        fullNameAt.remove(source)
        fullNameAt[source] = packet.createdAt
        while (fullNameAt.size > config.maxKnownProfiles) {
            fullNameAt.remove(fullNameAt.keys.first())
        }
        emit(MeshEvent.FullNameReceived(source, ProfileText.fullName(content.fullName), packet.createdAt))
    }

    private fun keepInInbox(packet: Packet) {
        val record = InboxRecord(packet, clock.nowMillis())
        // The record is written to the store before the map; the oldest records are evicted from
        // both.
        store.saveInbox(record)
        inbox[packet.key] = record
        while (inbox.size > config.maxInbox) {
            val key = inbox.keys.first()
            inbox.remove(key)
            store.deleteInbox(key.id, key.sender)
        }
    }

    private fun onAckForMe(packet: Packet, ack: AckPayload) {
        // Presence pings are settled here and never fall through to the message check; an ack from
        // any peer but the pinged one is dropped.
        presenceOut[ack.ackedPacketId]?.let { expectedPeer ->
            if (expectedPeer != packet.senderId) {
                drop(DropReason.UNSOLICITED_ACK, packet.toString())
                return
            }
            presenceOut.remove(ack.ackedPacketId)
            removeStored(PacketKey(ack.ackedPacketId, nodeId))
            heardFrom(expectedPeer)
            return
        }
        val record = outgoing[ack.ackedPacketId]
        // Only the message's own destination may acknowledge it.
        if (record == null || record.destination != packet.senderId) {
            drop(DropReason.UNSOLICITED_ACK, packet.toString()); return
        }
        stats.acksReceived++
        heardFrom(packet.senderId)
        removeStored(PacketKey(ack.ackedPacketId, nodeId)) // own message resolved
        advanceStatus(
            ack.ackedPacketId,
            if (packet.type == PacketType.READ_ACK) MessageStatus.READ
            else MessageStatus.DELIVERED
        )
    }

    /** Drops relayed copies of the acknowledged message that this ack settles. */
    private fun applyAntiPacket(ackPacket: Packet, ack: AckPayload) {
        // The loop walks a copy, since it removes entries stored under this id.
        val suppressed = storedById[ack.ackedPacketId].orEmpty().toList()
        for (key in suppressed) {
            val entry = stored[key] ?: continue
            if (entry.own) continue // own packets are kept
            // An ack travels in reverse, so a copy matches when its destination sent the ack and
            // its sender is the ack's destination.
            if (entry.packet.destination != ackPacket.senderId) continue
            if (entry.packet.senderId != ackPacket.destination) continue
            removeStored(key)
            log(MeshEvent.Log.Level.DEBUG, "anti-packet removed $key")
        }
    }

    // ---- origination and queueing ----

    private fun originate(packet: Packet) {
        rememberSeen(packet.key, packet.expiresAt)
        val entry = StoredPacket(packet, clock.nowMillis(), own = true, forwardedTo = emptySet())
        makeRoomFor(entry)
        putStored(entry, true, null)
        // keep at most config.maxOwnAcks of our own acks
        while (ownAcks.size > config.maxOwnAcks) removeStored(ownAcks.first())
        pushToNeighbours(entry)
        offerToIdleLinks(entry)
        if (packet.type == PacketType.MESSAGE) advanceStatus(packet.packetId, MessageStatus.QUEUED)
    }

    /** Whether this node may relay the packet in its current custody. */
    private fun forwardable(entry: StoredPacket): Boolean =
        entry.own || entry.packet.hopCount < entry.packet.hopCeiling

    private class Outgoing(
        val bytes: ByteArray,
        val storedId: PacketKey?,
        val ownMessage: Boolean,
    )
}
