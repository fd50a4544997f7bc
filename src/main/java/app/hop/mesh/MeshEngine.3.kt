package app.hop.mesh

import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.InviteToken
import app.hop.core.crypto.SealException
import app.hop.core.crypto.sealMessage
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.ChatContentKind
import app.hop.core.model.Clock
import app.hop.core.model.GeoPoint
import app.hop.core.model.KeyBundle
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.RandomSource
import app.hop.core.model.SenderTrust
import app.hop.core.nfc.NfcCredentials
import app.hop.core.partner.FeedCheck
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerDirectory
import app.hop.core.partner.PartnerId
import app.hop.core.partner.PartnerProblem
import app.hop.core.partner.PartnerProfile
import app.hop.core.partner.PartnerStatus
import app.hop.core.partner.VisiblePartnerPost
import app.hop.core.protocol.BroadcastPayload
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.ProfileCard
import kotlin.ReplaceWith

class MeshEngine(
    private val crypto: CryptoProvider,
    private val identity: IdentityKeys,
    private val store: MeshStore,
    private val clock: Clock,
    private val random: RandomSource,
    private val config: MeshConfig = MeshConfig(),
) {
    private val nodeId = identity.nodeId
    private val signingKey = identity.bundle.signingKey

    private var profileCard =
        ProfileCard(nodeId, identity.bundle, WallClock.now(clock), identity.sign(ProfileCard.signedPartBytes(nodeId, identity.bundle, WallClock.now(clock), null, null, null)))

    private var ownPartnerCert: PartnerCert? = null

    private var publicCard =
        ProfileCard(nodeId, identity.bundle, WallClock.now(clock), identity.sign(ProfileCard.signedPartBytes(nodeId, identity.bundle, WallClock.now(clock), null, null, null)))

    private var fullName: String? = null

    private val partners = PartnerDirectory()
    private val partnerCertSentAt = LinkedHashMap<NodeId, Long>()

    fun clearPartnerCert() {
        if (ownPartnerCert == null) return
        ownPartnerCert = null
        // Send times are reset so that any later certificate goes out to every node again.
        partnerCertSentAt.clear()
        // Rebuilds the profile with its current name, status and avatar.
        updateProfile(profileCard.displayName, profileCard.status, profileCard.avatarHash)
    }

    val partnerCert: PartnerCert? get() = ownPartnerCert

    private fun activePartnerCert(now: Long = clock.nowMillis()): PartnerCert? {
        val own = ownPartnerCert ?: return null
        // The certificate counts only while the verifier reports no problem at this time.
        return if (partners.verifier.rules(own, now, partners) == null) own else null
    }

    fun partnerOf(node: NodeId): PartnerCert? {
        // Our own node is answered from our own certificate, not from the directory.
        if (node == nodeId) return activePartnerCert()
        return partners.partnerOf(node, clock.nowMillis())
    }

    fun partnerStatus(node: NodeId): PartnerStatus =
        partners.status(node, clock.nowMillis())

    fun lastPartnerCertOf(node: NodeId): PartnerCert? = partners.lastCertOf(node)

    fun partnerIdOf(node: NodeId): PartnerId = partners.partnerIdOf(node)

    fun nodesOfPartner(id: PartnerId): Set<NodeId> = partners.nodesOf(id)

    fun partnerNames(): List<String> = partners.partnerNames

    fun partnerProfile(id: PartnerId): PartnerProfile? = partners.profile(id)

    fun partnerRevoked(id: PartnerId): Boolean =
        partners.partnerRevokedAt(id)?.let { it <= clock.nowMillis() } == true

    fun ownPartnerStatus(): PartnerStatus {
        val own = ownPartnerCert ?: return PartnerStatus.NONE
        return when (partners.verifier.rules(own, clock.nowMillis(), partners)) {
            null -> PartnerStatus.VALID
            PartnerProblem.EXPIRED -> PartnerStatus.EXPIRED
            PartnerProblem.REVOKED_CERT,
            PartnerProblem.REVOKED_PARTNER,
            PartnerProblem.REVOKED_KEY -> PartnerStatus.REVOKED
            else -> PartnerStatus.INVALID
        }
    }

    /**
     * Persists the partner state when the feed was accepted as valid.
     */
    fun acceptPartnerFeed(bytes: ByteArray): FeedCheck {
        val outcome = partners.acceptFeed(bytes, clock.nowMillis())
        // Nothing is persisted for a rejected feed.
        if (outcome.valid) savePartners()
        return outcome
    }

    /**
     * Partner posts visible at the given position and country, at most [max].
     */
    fun visiblePartnerPosts(
        position: GeoPoint?,
        countryCode: String?,
        max: Int = 3,
    ): List<VisiblePartnerPost> = partners.visiblePosts(clock.nowMillis(), position, countryCode, max)

    /**
     * What to render next to a sender.
     */
    fun authorLabel(
        sender: NodeId,
        savedName: String?,
        claimedName: String?,
        verifiedNames: Collection<String> = emptyList(),
    ): AuthorLabel.Label = AuthorLabel.of(
        sender,
        trusted(sender),
        savedName,
        claimedName,
        verifiedNames,
        partnerOf(sender),
        partners.partnerNames,
    )

    /**
     * Bytes left for the broadcast text once the display name and, if asked,
     * the active partner certificate are counted.
     */
    fun broadcastBytesLeft(text: String, channel: String? = null, withPartnerCert: Boolean = true) =
        BroadcastPayload.textBytesLeft(
            text = text,
            channel = channel,
            displayName = publicCard.displayName,
            partnerCertBytes = if (withPartnerCert) activePartnerCert()?.encode() else null,
        )

    private fun learnPartner(bytes: ByteArray?, authorKey: ByteArray) {
        // Nothing is learned from a missing certificate or from our own signing key.
        if (bytes == null || authorKey.contentEquals(signingKey)) return
        val now = clock.nowMillis()
        val sender = NodeId.fromSigningKey(authorKey)
        val before = partners.partnerOf(sender, now)
        partners.learn(
            encodedCert = bytes,
            authorKey = authorKey,
            now = now,
        )
        // Comparing before and after means the event fires only when this sender's active partner
        // changed. Saving still happens, and it is a no-op unless the directory is dirty.
        val after = partners.partnerOf(sender, now)
        if (after != null && after != before) {
            log(MeshEvent.Log.Level.INFO, "partner ${sender.short()} '${after.displayName}'")
            emit(MeshEvent.PartnerLearned(sender, after))
        }
        savePartners()
    }

    private fun savePartners() {
        // Skips the write when nothing changed since the last save.
        if (!partners.dirty) return
        try {
            store.savePartnerState(partners.encode())
        } catch (e: Exception) {
            // A store failure is reported and not thrown, so the caller goes on.
            internalError("saving the partner state", e)
        }
    }

    // The certificate is resent to a node at most once a day.
    private fun partnerCertDue(to: NodeId, now: Long): PartnerCert? {
        val own = activePartnerCert(now) ?: return null
        val last = partnerCertSentAt[to]
        // Resent only after 86_400_000 ms (24 h) since the last send. If the clock has gone back
        // (now < last), the wait is skipped and the certificate is due again at once.
        if (last != null && now >= last && now - last < 86_400_000L) return null
        return own
    }

    private val presenceOut = LinkedHashMap<PacketId, NodeId>()
    private val lastHeard = HashMap<NodeId, Long>()
    private val inbox = LinkedHashMap<PacketKey, InboxRecord>()
    private val relayOnly = HashSet<PacketKey>()

    private val fullNameOut = LinkedHashMap<NodeId, PacketId>()

    fun sendPresence(recipient: KeyBundle, viaRelay: Boolean = false): PacketId? {
        require(recipient.nodeId != nodeId) { "cannot ping yourself" }
        val packetId = PacketId.generate(clock, random)
        val content = ChatContent(ChatContentKind.PRESENCE, null)
            .withSenderCard(profileCard.encode())
        val packet = try {
            sealMessage(
                crypto = crypto,
                sender = identity,
                recipientKeys = recipient,
                content = content,
                packetId = packetId,
                ttlSeconds = 60L,
            )
        } catch (e: SealException) {
            log(
                MeshEvent.Log.Level.WARN,
                "presence to ${recipient.nodeId.short()} not sent: ${e.reason}",
            )
            // On a seal failure nothing is tracked or sent.
            return null
        }
        presenceOut[packetId] = recipient.nodeId
        // Tracking stays bounded by maxKnownProfiles. The oldest ids go first, by LinkedHashMap
        // insertion order.
        while (presenceOut.size > config.maxKnownProfiles) {
            val oldest = presenceOut.keys.first()
            presenceOut.remove(oldest)
        }
        if (viaRelay) relayOnly.add(packet.key)
        originate(packet)
        return packetId
    }

    fun lastHeardFrom(node: NodeId): Long? = lastHeard[node]

    private val invites = InviteBook()

    fun issueInviteToken(): InviteToken {
        val now = clock.nowMillis()
        invites.prune(now)
        val token = InviteToken.generate(random)
        invites.issued[token.hex()] = InviteBook.Issued(token, now)
        invites.prune(now)
        saveInvites()
        return token
    }

    // A token is reused for two minutes after issue and stays valid for ten.
    fun currentInvite(): Invite {
        val now = clock.nowMillis()
        if (invites.prune(now)) saveInvites()
        val token = invites.issued.values.lastOrNull()
            ?.takeIf { now - it.issuedAt in 0L until 120_000L }
            ?: issueInviteToken().let { issued -> invites.issued[issued.hex()] ?: InviteBook.Issued(issued, now) }
        return Invite(
            token = token.token,
            code = ContactCode.encode(profileCard, token.token),
            link = ContactCode.link(profileCard, token.token),
            issuedAt = token.issuedAt,
            tokenExpiresAt = token.issuedAt + 600_000L,
            validUntilAt = token.issuedAt + 120_000L,
        )
    }

    fun nfcCredentials(): NfcCredentials =
        NfcCredentials.create(crypto, identity, profileCard, issueInviteToken())

    fun importContact(text: String, origin: ContactCode.Origin): ImportedContact {
        val result = ContactCode.parse(text, crypto, origin)
        // Failed parses and our own card are returned without importing anything.
        if (result !is ContactCode.Result.Ok || result.card.nodeId == nodeId) return ImportedContact(result)
        importProfile(result.card)
        val inviteToken = result.inviteToken
        // Mutual verification is requested only for a card scanned in person that carries a token.
        val verify = if (origin == ContactCode.Origin.SCANNED_IN_PERSON && inviteToken != null) {
            requestMutualVerification(result.card, inviteToken)
        } else null
        return ImportedContact(result, verify)
    }

    fun requestMutualVerification(owner: ProfileCard, token: InviteToken): PacketId? {
        if (owner.nodeId == nodeId || !verifyProfile(crypto, owner)) return null
        val now = clock.nowMillis()
        invites.prune(now)
        // Asking again with the same token for the same owner returns the earlier packet id
        // instead of sending a second request.
        invites.pending[token.hex()]?.takeIf { it.owner == owner.nodeId }?.let { return it.verifyId }
        // The owner's profile is learned privately before the request is sent to it.
        learnProfile(owner, privately = true)
        val content = ChatContent(kind = ChatContentKind.VERIFY, inviteToken = token.bytes)
        // 600 s matches the token's ten-minute life (600_000 ms), so the request does not outlive
        // the token.
        val id = sendQuiet(owner.keys, content, 600L) ?: return null
        // Pending is recorded only after sealing succeeded, so a failed send leaves no pending
        // entry.
        invites.pending[token.hex()] = InviteBook.Pending(token, owner.nodeId, now, id)
        invites.prune(now)
        saveInvites()
        log(MeshEvent.Log.Level.INFO, "verify sent to ${owner.nodeId.short()}")
        return id
    }

    fun isVerifiedInPerson(node: NodeId): Boolean =
        invites.verifiedHere.containsKey(node) || trusted(node) == SenderTrust.VERIFIED_IN_PERSON

    fun forgetVerification(node: NodeId) {
        val verified = invites.verifiedHere.remove(node) != null
        val pending = invites.pending.entries.removeAll { it.value.owner == node }
        if (verified || pending) saveInvites()
    }

    fun shareFullName(recipient: KeyBundle): PacketId? {
        // The full name goes only to contacts verified in person, never to yourself.
        if (recipient.nodeId == nodeId || !isVerifiedInPerson(recipient.nodeId)) return null
        val id = sendQuiet(
            recipient,
            ChatContent(kind = ChatContentKind.PROFILE_PRIVATE, displayName = fullName),
            259_200L,
        ) ?: return null
        // Only one full-name packet per recipient is tracked. The previous one is dropped from
        // tracking and from storage.
        fullNameOut.remove(recipient.nodeId)?.let { previous ->
            presenceOut.remove(previous)
            removeStored(PacketKey(previous, nodeId))
        }
        fullNameOut[recipient.nodeId] = id
        while (fullNameOut.size > config.maxKnownProfiles) fullNameOut.remove(fullNameOut.keys.first())
        return id
    }

    fun setFullName(name: String?, verifiedContacts: Collection<KeyBundle>): Int {
        setFullName(name)
        // The count covers only contacts the name was actually sent to. Unverified contacts and
        // seal failures are not counted.
        return verifiedContacts.fold(0) { sent, contact ->
            if (shareFullName(contact) != null) sent + 1 else sent
        }
    }

    private fun sendQuiet(recipient: KeyBundle, content: ChatContent, ttlSeconds: Long): PacketId? {
        val packetId = PacketId.generate(clock, random)
        val packet = try {
            sealMessage(
                crypto = crypto,
                sender = identity,
                recipientKeys = recipient,
                content = content.withSenderCard(profileCard.encode()),
                packetId = packetId,
                ttlSeconds = ttlSeconds,
            )
        } catch (e: SealException) {
            log(MeshEvent.Log.Level.WARN, "${content.kind} to ${recipient.nodeId.short()} not sent: ${e.reason}")
            return null
        }
        // Quiet sends share the presence tracking and its bound.
        presenceOut[packetId] = recipient.nodeId
        while (presenceOut.size > config.maxKnownProfiles) presenceOut.remove(presenceOut.keys.first())
        originate(packet)
        return packetId
    }

    private fun saveInvites() {
        try {
            store.saveVerificationState(invites.encode())
        } catch (e: Exception) {
            internalError("saving the verification state", e)
        }
    }

    fun confirmDelivered(id: PacketId, sender: NodeId) {
        // Storage is touched only when the in-memory inbox held this sender's packet.
        if (inbox.remove(PacketKey(id, sender)) != null) {
            store.deleteInbox(id, sender)
        }
    }

    @Deprecated(
        "Ids are not unique across authors: pass the sender",
        ReplaceWith("confirmDelivered(id, sender)"),
    )
    fun confirmDelivered(id: PacketId) {
        // Keys are collected first because confirming removes entries from the inbox while it is
        // being scanned. Every sender that used this id is confirmed.
        val matches = inbox.keys.filter { it.id == id }
        matches.forEach { confirmDelivered(it.id, it.sender) }
    }
}
