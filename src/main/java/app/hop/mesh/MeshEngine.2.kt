package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.signProfile
import app.hop.core.model.Capability
import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.model.ProfileText
import app.hop.core.model.SenderTrust
import app.hop.core.model.TransportKind
import app.hop.core.partner.CertCheck
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerDirectory
import app.hop.core.protocol.Packet
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.PushRegisterPayload
import app.hop.core.protocol.RouteInfoPayload
import kotlin.math.abs
import kotlin.math.max

class MeshEngine(
    private val identity: IdentityKeys,
    private val crypto: CryptoProvider,
    private val clock: Clock,
    private val config: MeshConfig,
) {

    private enum class LinkState { HANDSHAKING, ACTIVE }

    val nodeId: NodeId = nodeIdFromPublicKey(identity.keyBundle.signPublicKey, crypto.digest)
    private val signingKey: ByteArray = identity.signing as ByteArray

    // ---- mutable state ---------------------------------------------------

    private val peers = PeerTable()
    private val listeners = mutableListOf<MeshListener>()
    private val links = LinkedHashMap<String, Link>()

    var fullName: String? = config.fullName
        set(value) {
            field = ProfileText.fullName(value)
        }

    private lateinit var profileCard: ProfileCard
    private lateinit var publicCard: ProfileCard

    private var ownPartnerCert: PartnerCert? = null
    private val partners = PartnerDirectory(crypto.signature)
    private val partnerCertSentAt = LinkedHashMap<NodeId, Long>()

    var trustOf: (NodeId) -> SenderTrust = { SenderTrust.UNVERIFIED }

    /**
     * The lambda reads friends on each call, so later changes to friends take effect.
     */
    var acceptPrivateMessage: (NodeId) -> Boolean = { it in friends }
    private val blocked = HashSet<NodeId>()

    var extraCapabilities: Set<Capability> = emptySet()

    // ---- limited-visibility profiles --------------------------------------

    var hiddenFromStrangers: Boolean = false
        set(value) {
            // Skipping unchanged values avoids re-signing the card and resending hellos.
            if (field == value) return
            field = value
            updateProfile(profileCard.displayName, profileCard.status, profileCard.avatarHash)
        }

    // ---- internet transport -----------------------------------------------

    var friends: Set<NodeId> = emptySet()
    private val internetHeard = LinkedHashMap<NodeId, Long>()

    private val relayOnly = HashSet<PacketKey>()

    var internetBridge: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            topologyDirty = true
            flushTopology()
        }

    var internetFirst: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (!value) fallBackAll()
        }

    var internetRelayMode: Boolean = false

    var onRelayStored: ((Packet, Boolean) -> Unit)? = null

    var onPushRegistration: ((NodeId, Long, PushRegisterPayload) -> Unit)? = null

    var pushRegistration: PushRegisterPayload? = null
        set(value) {
            // Assigning the same value, or null, sends nothing.
            val changed = value != field
            field = value
            if (changed && value != null) sendPushRegistration()
        }

    private var topologyDirty: Boolean = false

    // ---- derived ----------------------------------------------------------

    val publicProfile: ProfileCard get() = publicCard

    // ---- internet-first routing -------------------------------------------

    private fun Link.isInternet() = transport == TransportKind.INTERNET

    private fun Link.isRelay() = state == LinkState.ACTIVE &&
        isInternet() &&
        Capability.INTERNET_RELAY in capabilities

    /**
     * In relay mode this node is the relay, so it never counts as connected to one.
     */
    private fun relayConnected(): Boolean = !internetRelayMode && links.values.any { it.isRelay() }

    private fun onlineOnRelay(node: NodeId, now: Long = clock.nowMillis()): Boolean =
        node in internetHeard && now - internetHeard[node]!! in 0..config.internetOnlineMs

    fun internetRoute(dest: NodeId): Boolean =
        internetFirst && dest != nodeId && relayConnected() && onlineOnRelay(dest)

    fun internetRoutePeers(): Set<NodeId> {
        if (!internetFirst || !relayConnected()) return emptySet()
        val now = clock.nowMillis()
        return internetHeard.keys.filterTo(HashSet()) { it != nodeId && onlineOnRelay(it, now) }
    }

    fun lastHeardOverInternet(node: NodeId): Long? = internetHeard[node]

    private fun noteInternetArrival(link: Link, packet: Packet) {
        if (internetRelayMode) return
        if (packet.destination != nodeId) return
        if (packet.type.scope != PacketScope.ROUTED) return
        val now = clock.nowMillis()
        // abs rejects packets that are too old and packets stamped too far ahead.
        if (abs(now - packet.createdAt) > config.internetFreshMs) return

        val sender = packet.senderId
        if (!link.isRelay()) {
            // A multi-hop message that arrived over a local transport clears the sender's relay
            // record, so internetRoute stops choosing the relay for that node.
            if (!link.isInternet() && packet.type == PacketType.MESSAGE && packet.hopCount > 0) {
                internetHeard.remove(sender)
            }
            return
        }

        if (sender == nodeId || sender in blocked) return
        // Removing before inserting moves the sender to the end of the insertion order, so the
        // first key is always the least recently heard and the eviction loop drops it.
        internetHeard.remove(sender)
        internetHeard[sender] = now
        // Evict the oldest entries once over the limit.
        while (internetHeard.size > config.maxKnownProfiles) {
            internetHeard.remove(internetHeard.keys.first())
        }
    }

    fun sendPushRegistration(): Int {
        val registration = pushRegistration ?: return 0
        val targets = links.values.filter { it.offersPush(registration.provider) }
        targets.forEach { link -> sendControl(link, registration) }
        return targets.size
    }

    fun pushRelayLinks(provider: PushRegisterPayload.Provider =
        pushRegistration?.provider ?: PushRegisterPayload.Provider.APNS): Int =
        links.values.count { it.offersPush(provider) }

    fun relayOffersPush(provider: PushRegisterPayload.Provider =
        PushRegisterPayload.Provider.APNS): Boolean =
        links.values.any { it.offersPush(provider) }

    private fun Link.offersPush(provider: PushRegisterPayload.Provider): Boolean {
        if (internetRelayMode || state != LinkState.ACTIVE || !isInternet()) return false
        if (Capability.INTERNET_RELAY !in capabilities) return false
        return when (provider) {
            PushRegisterPayload.Provider.APNS -> Capability.PUSH_NOTIFY in capabilities
            PushRegisterPayload.Provider.FCM -> Capability.PUSH_NOTIFY_FCM in capabilities
        }
    }

    private fun onPushRegister(link: Link, packet: Packet, payload: PushRegisterPayload) {
        // Registrations are taken only while acting as a relay, over an internet link, with a sink
        // installed.
        val sink = onPushRegistration?.takeIf { internetRelayMode && link.isInternet() }
        if (sink == null) return drop(DropReason.RELAY_DISABLED, "push registration not offered")
        if (packet.destination != nodeId) {
            return drop(DropReason.INVALID, "push registration for another node")
        }
        sink(packet.senderId, packet.createdAt, payload)
    }

    private fun RouteInfoPayload?.isFull(): Boolean =
        this != null && entries.size >= 64

    private fun internetOnly(peer: NodeId?): Boolean {
        val transports = peers.direct(peer ?: return false)?.transports
        return !transports.isNullOrEmpty() &&
            transports.all { it == TransportKind.INTERNET }
    }

    private fun allowedOn(link: Link, entry: StoredPacket): Boolean {
        if (entry.packet.type == PacketType.VOICE_ROOM &&
            Capability.VOICE_ROOMS !in link.capabilities
        ) return false
        // Relay-only packets go to relay-capable internet links and nowhere else, local links
        // included. This check comes before the general rules.
        if (entry.key in relayOnly) return link.isInternet() && Capability.INTERNET_RELAY in link.capabilities
        if (!link.isInternet()) return true

        val packet = entry.packet
        // Flood packets and file transfers never leave over an internet link.
        if (packet.type.scope == PacketScope.FLOOD) return false

        if (packet.type == PacketType.FILE_META || packet.type == PacketType.FILE_CHUNK) return false

        if (internetRelayMode) {
            return packet.destination == link.peer ||
                peers.bestRoute(packet.destination)?.via == link.peer
        }

        // Own packets may always use the internet. Forwarded ones may only when bridging and the
        // destination has no local path.
        return entry.own || (internetBridge && !reachableLocally(packet.destination))
    }

    private fun reachableLocally(dest: NodeId): Boolean {
        if (peers.direct(dest)?.transports?.any { it != TransportKind.INTERNET } == true) return true
        // If there is no direct entry for the next hop, internetOnly is false, so an unknown next
        // hop counts as local.
        return peers.bestRoute(dest)?.via?.let { !internetOnly(it) } ?: false
    }

    private fun relayLink(entry: StoredPacket): Link? {
        if (internetRelayMode) return null
        // The first match is taken in link insertion order.
        return links.values.firstOrNull {
            it.state == LinkState.ACTIVE && it.isInternet() &&
                Capability.INTERNET_RELAY in it.capabilities && allowedOn(it, entry)
        }
    }

    // ---- events -------------------------------------------------------------

    fun addListener(listener: MeshListener) { listeners.add(listener) }
    fun removeListener(listener: MeshListener) { listeners.remove(listener) }

    // ---- lifecycle ----------------------------------------------------------

    fun updateProfile(
        displayName: String,
        status: String? = null,
        avatarHash: ByteArray? = null,
    ): Boolean {
        val linkDisplayName = ProfileText.displayName(displayName) ?: return false
        if (avatarHash != null && avatarHash.size != 32) return false
        val cert = ownPartnerCert
        // A valid partner certificate's name replaces the given name. If that name fails
        // normalisation, the given name is used.
        val localDisplayName = cert?.let { ProfileText.displayName(it.displayName) }
            ?: linkDisplayName
        // The timestamp must rise strictly, even if the clock steps back or two updates land in
        // the same millisecond. If the previous card had 1000 and now is 1000, the new card gets
        // 1001.
        val issuedAt = max(clock.nowMillis(), profileCard.issuedAt + 1)
        val card = signProfile(
            crypto,
            identity,
            ProfileCard.unsigned(identity.keyBundle, localDisplayName, ProfileText.status(status), avatarHash, issuedAt),
        )

        profileCard = card
        // A partner certificate takes precedence over hiding. The hidden card has a placeholder
        // name, no status and no avatar, and keeps the same issuedAt.
        publicCard = if (cert != null) {
            card.withPartnerCert(cert.encode())
        } else if (hiddenFromStrangers) {
            signProfile(crypto, identity, ProfileCard.unsigned(identity.keyBundle, "·", null, null, issuedAt))
        } else {
            card
        }

        // Every active link gets a fresh hello carrying the new card.
        activeLinks().forEach { sendHello(it, null) }
        return true
    }

    fun setPartnerCert(bytes: ByteArray): CertCheck {
        val check = partners.verifier.verifyCert(bytes, signingKey, clock.nowMillis(), partners)
        val valid = check as? CertCheck.Valid
        // An invalid result is returned as-is and the current certificate stays.
        val cert = valid?.cert ?: return check
        if (cert != ownPartnerCert) {
            ownPartnerCert = cert
            // Clearing the send times makes the new certificate go out again to every node.
            partnerCertSentAt.clear()
            updateProfile(cert.displayName, profileCard.status, profileCard.avatarHash)
            log(MeshEvent.Log.Level.INFO, "partner certificate set: '${cert.displayName}' until ${cert.expiresAt}")
        }
        return check
    }
}
