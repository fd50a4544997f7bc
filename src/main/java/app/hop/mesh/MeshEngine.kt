package app.hop.mesh

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.signProfile
import app.hop.core.model.Capability
import app.hop.core.model.Clock
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.model.ProfileText
import app.hop.core.model.RandomSource
import app.hop.core.model.SenderTrust
import app.hop.core.model.TransportKind
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerDirectory
import app.hop.core.protocol.Packet
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.PushRegisterPayload

/**
 * The mesh node engine. One instance per local node; it drives its transports through
 * a [LinkSink] and keeps its durable state in a [MeshStore].
 */
class MeshEngine(
    identity: IdentityKeys,
    displayName: String,
    private val crypto: CryptoProvider,
    private val sink: LinkSink,
    private val store: MeshStore,
    private val clock: Clock,
    private val random: RandomSource,
    val config: MeshConfig = MeshConfig(),
    private val appVersion: String = APP_VERSION,
) {
    private var fullAdvertisers = 0
    private var fullName: String? = null
    private var hiddenFromStrangers = false
    private var internetBridge = false
    private var internetFirst = false
    private var internetRelayMode = false
    private var onPushRegistration: ((NodeId, Long, PushRegisterPayload) -> Unit)? = null
    private var onRelayStored: ((Packet, Boolean) -> Unit)? = null
    private var ownPartnerCert: PartnerCert? = null
    private var pushRegistration: PushRegisterPayload? = null
    private var storedBytes = 0L
    private var topologyDirty = false

    private val identity: IdentityKeys = identity
    val nodeId: NodeId = identity.nodeId
    private val signingKey = identity.keyBundle.signingKey

    /** Live engine counters. */
    val stats = MeshStats()

    /**
     * The card is signed at construction, so the node always has a valid profile. A display name
     * that ProfileText.displayName rejects (returns null) falls back to defaultName.
     */
    private var profileCard: ProfileCard = signProfile(
        crypto, identity,
        ProfileCard.unsigned(
            keys = identity.keyBundle,
            displayName = ProfileText.displayName(displayName) ?: defaultName(nodeId),
            bio = null, avatar = null, issuedAt = clock.nowMillis(),
        ),
    )

    /** What strangers are shown; starts out as the same card as [profileCard]. */
    private var publicCard: ProfileCard = profileCard

    /** Our own profile card, signed and ready to ship. */
    val profile: ProfileCard get() = profileCard

    // A partner state that fails to load is treated as absent.
    private val partners = PartnerDirectory(crypto, config.partnerRoots).also {
        // The current time is passed to restore along with the loaded state, which is null when
        // loading throws.
        it.restore(runCatching { store.loadPartnerState() }.getOrNull(), clock.nowMillis())
    }

    /** When our partner cert was last sent to each identity. */
    private val partnerCertSentAt = LinkedHashMap<NodeId, Long>()

    private var friends: Set<NodeId> = emptySet()
    private var trustOf: (NodeId) -> SenderTrust = { SenderTrust.STRANGER }
    private val hiddenPublic = HashMap<NodeId, ProfileCard>()
    private val privatelyLearned = HashSet<NodeId>()
    private val presenceOut = LinkedHashMap<PacketId, NodeId>()
    private val lastHeard = HashMap<NodeId, Long>()
    private val internetHeard = LinkedHashMap<NodeId, Long>()
    private val internetFirstAt = LinkedHashMap<PacketKey, Long>()
    private val internetFellBack = HashSet<PacketKey>()
    private val relayOnly = HashSet<PacketKey>()
    private val listeners: MutableList<MeshListener> = ArrayList()
    private val links = LinkedHashMap<String, Link>()
    private val peers = PeerTable(nodeId)
    private val seen = SeenCache(config.seenCapacity, clock = clock)
    private val stored = LinkedHashMap<PacketKey, StoredPacket>()
    private val storedById = HashMap<PacketId, MutableList<PacketKey>>()
    private val storedByDest = HashMap<NodeId, LinkedHashSet<PacketKey>>()
    private val sourceOf = HashMap<PacketKey, String>()
    private val bySource = HashMap<String, HashMap<PacketType, LinkedHashSet<PacketKey>>>()
    private val sourceSize = HashMap<String, Int>()
    private val originCounts = HashMap<Pair<NodeId, PacketType>, Int>()
    private val floodCounts = HashMap<PacketType, Int>()
    private val floodKeys = HashMap<PacketType, LinkedHashSet<PacketKey>>()
    private val hubProof = LinkedHashMap<NodeId, HubProof>()
    private val floodAuthors = LinkedHashMap<Pair<NodeId, PacketType>, FloodAuthor>()
    /**
     * Each flood type gets its own bucket built from the same config, so one type using up its
     * tokens never holds back another. With 6 new authors per minute, each bucket refills at 0.1
     * tokens per second.
     */
    private val newFloodAuthors = mapOf(
        PacketType.SOS to TokenBucket(
            config.floodNewAuthorsBurst,
            config.floodNewAuthorsPerMinute / 60.0,
            clock,
        ),
        PacketType.BROADCAST to TokenBucket(
            config.floodNewAuthorsBurst,
            config.floodNewAuthorsPerMinute / 60.0,
            clock,
        ),
        PacketType.VOICE_ROOM to TokenBucket(
            config.floodNewAuthorsBurst,
            config.floodNewAuthorsPerMinute / 60.0,
            clock,
        ),
    )
    private val voiceRooms = VoiceRoomBoard(config.maxVoiceRooms, config.maxVoiceRoomsPerHost)
    private val ownRooms = LinkedHashMap<String, OwnRoom>()
    private val outgoing = LinkedHashMap<PacketId, OutgoingRecord>()

    /** Inbound packets kept for the local timeline; loaded from the store at startup
     * when [MeshConfig.durableInbox]. */
    private val inbox = LinkedHashMap<PacketKey, InboxRecord>()

    private val knownProfiles = LinkedHashMap<NodeId, ProfileCard>()
    private val blocked = HashSet<NodeId>()
    private val profileRequests = HashMap<NodeId, ProfileRequest>()
    private val spreadPerOwner = LinkedHashMap<NodeId, TokenBucket>()
    private val pendingSpread = LinkedHashSet<NodeId>()
    /**
     * The burst equals the per-minute count. At 30 spreads per minute the bucket holds 30 tokens
     * and refills at 0.5 per second.
     */
    private val spreadBudget = TokenBucket(
        config.profileSpreadsPerMinute,
        config.profileSpreadsPerMinute / 60.0,
        clock,
    )
    private val ackForMessage = LinkedHashMap<PacketKey, PacketId>()
    private val epidemicBoost = HashSet<PacketKey>()
    private val routePushed = HashMap<PacketKey, NodeId>()
    private val ownAcks = LinkedHashSet<PacketKey>()
    private val hopStarved = LinkedHashMap<PacketId, PacketKey>()
    private val unstoredFloods = LinkedHashMap<PacketId, UnstoredFlood>()
    private val improvedResent = LinkedHashSet<PacketKey>()
    private val inFlight = HashMap<Long, InFlight>()

    // Send ids start at a random positive value.
    private var nextSendId = (java.math.BigInteger(1, random.nextBytes(8)).toLong() ushr 2) + 1

    private var lastExpireAt = Long.MIN_VALUE

    // Far enough in the past that the first admission is never held back.
    private var lastReserveAdmission = Long.MIN_VALUE / 2

    private var acceptPrivateMessage: (NodeId) -> Boolean = { true }

    // A verification state that fails to load is decoded as absent.
    private val invites = InviteBook.decode(runCatching { store.loadVerificationState() }.getOrNull())

    /**
     * Holds at most 10 tokens and refills at 10/60 ≈ 0.167 per second, so strangers average ten
     * per minute after the first burst.
     */
    private val strangerVerifyBudget = TokenBucket(VERIFY_STRANGER_BURST, VERIFY_STRANGER_BURST / 60.0, clock)
    private val reAckAt = LinkedHashMap<NodeId, Long>()
    private val fullNameAt = LinkedHashMap<NodeId, Long>()
    private val fullNameOut = LinkedHashMap<NodeId, PacketId>()

    init {
        val now = clock.nowMillis()
        // A seen record whose expiry is at or before now is skipped, so it is not restored into
        // the cache.
        for (record in store.loadSeen()) {
            if (record.expiresAt > now) {
                seen.restore(record.packetId, record.sender, record.expiresAt)
            }
        }
        for (record in store.loadOutgoing()) {
            outgoing[record.packetId] = record
        }
        if (config.durableInbox) {
            // Sorting by receivedAt makes the inbox map iterate oldest first. Expired records are
            // removed from the store as well as skipped.
            for (record in store.loadInbox().sortedBy { it.receivedAt }) {
                if (record.packet.isExpired(now)) {
                    store.deleteInbox(record.packet.packetId, record.packet.senderId)
                    continue
                }
                inbox[record.packet.key] = record
            }
        }
        // Sorting by storedAt before putStored keeps the stored map oldest first. Expired packets
        // are deleted from the store rather than loaded.
        for (entry in store.loadPackets().sortedBy { it.storedAt }) {
            if (entry.packet.isExpired(now)) {
                store.deletePacket(entry.packet.packetId, entry.packet.senderId)
                continue
            }
            // Per-session delivery state does not survive a restart.
            putStored(
                entry.copy(sentTo = emptySet()),
                false,
                entry.source ?: "origin:${entry.packet.senderId.hex()}",
            )
        }
        // The invite state is written back only when prune reports that something was removed.
        if (invites.prune(now)) {
            saveInvites()
        }
    }

    private var extraCapabilities: Set<Capability> = emptySet()

    private class FloodAuthor(val bucket: TokenBucket, var newestCreatedAt: Long)

    private class HubProof(val hub: NodeId, val at: Long)

    private class InFlight(val linkId: String, val frame: Outgoing)

    private class ProfileRequest(val at: Long, val attempts: Int)

    private class UnstoredFlood(val key: PacketKey, val expiresAt: Long, var triedAt: Long)

    companion object {
        const val APP_VERSION = "0.2.0"
        private const val CARD_OVERHEAD = 8
        private const val EXPIRE_SCAN_GAP_MS = 1_000L
        // 259_200 s is three days.
        const val FULL_NAME_LIFETIME_SEC = 259_200L
        // 600_000 ms is ten minutes.
        private const val HUB_PROOF_FRESH_MS = 600_000L
        private const val IMPROVE_BURST = 32
        private const val IMPROVE_PER_SECOND = 2.0
        private const val IMPROVE_REACH = 2
        private const val MAX_BAD_REQUESTED = 16
        private const val MAX_HOP_STARVED = 4096
        private const val MAX_MISSED = 4096
        const val MAX_OWN_ROOMS = 2
        private const val MAX_RESENDS_PER_LINK = 1024
        private const val MAX_STORED_ROOMS_PER_HOST = 4
        private const val MAX_TRANSMITTED_PER_LINK = 512
        private const val MAX_UNSTORED_FLOODS = 256
        const val NEEDY_LINKS = 2
        // 86_400_000 ms is 24 hours.
        private const val OUTGOING_RETENTION_MS = 86_400_000L
        // 86_400_000 ms is 24 hours.
        const val PARTNER_CERT_RESEND_MS = 86_400_000L
        private const val PEER_INFO_OVERHEAD = 64
        // 60 s is one minute.
        const val PRESENCE_LIFETIME_SEC = 60L
        private const val PROFILE_REQUEST_INTERVAL_MS = 10_000L
        private const val PROFILE_SPREAD_BURST = 3
        private const val REQUESTED_BURST = 256
        private const val REQUESTED_RATE_FACTOR = 4.0
        private const val RESERVE_GAP_MS = 30_000L
        private const val RE_ACK_GAP_MS = 30_000L
        private const val ROUTE_INFO_RX_GAP_MS = 200L
        private const val UNCONFIRMED_MARGIN_MS = 10_000L
        private const val UNSTORED_FLOOD_RETRY_MS = 10_000L
        // 86_400 s is one day.
        const val VERIFY_ACK_LIFETIME_SEC = 86_400L
        // 600 s is ten minutes.
        const val VERIFY_LIFETIME_SEC = 600L
        const val VERIFY_STRANGER_BURST = 10
        // 300_000 ms is five minutes.
        const val VOICE_ROOM_REFRESH_MS = 300_000L

        private val ONE_LINK_PER_PEER = setOf(
            TransportKind.BLUETOOTH_LE,
            TransportKind.NEARBY_CONNECTIONS,
            TransportKind.WIFI_AWARE,
            TransportKind.WIFI_DIRECT,
            TransportKind.APPLE_P2P,
        )

        // Highest queue rank first.
        private val VICTIM_ORDER: List<PacketType> = PacketType.entries.sortedByDescending { it.queueRank }

        val CAPABILITIES: Set<Capability> = setOf(
            Capability.RELAY,
            Capability.STORE_AND_FORWARD,
            Capability.BROADCAST,
            Capability.SOS,
            Capability.READ_RECEIPTS,
            Capability.VOICE_ROOMS,
        )

        // Uses the first four hex characters of the node id, so two nodes can get the same default
        // name.
        fun defaultName(node: NodeId): String = "HOP " + node.hex().take(4)
    }
}
