/*
 * Runs one mesh node. It handshakes links, then checks each incoming packet in turn against rate
 * limits, validation, the seen cache and its signature. Each packet then goes to one of three
 * paths: link-local control (hello, routes, inventory, requests, pings), routed handling (acks and
 * messages for this node, or relay), or flood admission. Every held packet lives in `stored` and
 * in index maps by id, destination, flood type, source and origin, which putStored and
 * removeStored keep in step. Outbound frames pass through enqueue and pump into the LinkSink under
 * a per-link send window. onSendComplete, onLinkDown and tick drive undo, timeouts, retries and
 * housekeeping.
 */
package app.hop.mesh

import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.InviteToken
import app.hop.core.crypto.SealException
import app.hop.core.crypto.SendFailure
import app.hop.core.crypto.constantTimeEquals
import app.hop.core.crypto.openMessage
import app.hop.core.crypto.sealMessage
import app.hop.core.crypto.signPacket
import app.hop.core.crypto.signProfile
import app.hop.core.crypto.verifyPacket
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.Capability
import app.hop.core.model.ChatContentKind
import app.hop.core.model.Clock
import app.hop.core.model.GeoPoint
import app.hop.core.model.KeyBundle
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketPriority
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.model.ProfileText
import app.hop.core.model.RandomSource
import app.hop.core.model.SenderTrust
import app.hop.core.model.TransportKind
import app.hop.core.model.toHex
import app.hop.core.nfc.NfcCredentials
import app.hop.core.partner.CertCheck
import app.hop.core.partner.FeedCheck
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerDirectory
import app.hop.core.partner.PartnerId
import app.hop.core.partner.PartnerProblem
import app.hop.core.partner.PartnerProfile
import app.hop.core.partner.PartnerStatus
import app.hop.core.partner.VisiblePartnerPost
import app.hop.core.protocol.AckPayload
import app.hop.core.protocol.BroadcastPayload
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.HelloPayload
import app.hop.core.protocol.InventoryPayload
import app.hop.core.protocol.MessagePayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.PacketValidator
import app.hop.core.protocol.Payload
import app.hop.core.protocol.PayloadCodec
import app.hop.core.protocol.PeerInfoPayload
import app.hop.core.protocol.PingPayload
import app.hop.core.protocol.PongPayload
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.Protocol
import app.hop.core.protocol.ProtocolError
import app.hop.core.protocol.ProtocolException
import app.hop.core.protocol.PushRegisterPayload
import app.hop.core.protocol.RequestPayload
import app.hop.core.protocol.RouteInfoPayload
import app.hop.core.protocol.SosPayload
import app.hop.core.protocol.VoiceRoomPayload
import kotlin.ReplaceWith
import kotlin.math.abs
import kotlin.math.max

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
    /**
     * Counts links whose last applied route table was full, meaning RouteInfoPayload.MAX_ENTRIES
     * entries or more. applyRoutes adjusts it when a table replaces the previous one, and
     * onLinkDown subtracts a removed full advertiser. While it is zero or below, epidemicAllowed
     * stops widening unrouted packets past the spray hops.
     */
    private var fullAdvertisers = 0
    /**
     * The setter normalises the value through ProfileText.fullName before storing it. The name
     * goes out only through shareFullName, which requires an in-person verified recipient.
     * onVerify and onVerifyAck share it automatically once it is non-null.
     */
    var fullName: String? = null
        set(value) {
            field = ProfileText.fullName(value)
        }

    /**
     * Read by updateProfile. When there is no partner certificate, a hidden node signs a second
     * card with ProfileCard.HIDDEN_NAME and no status or avatar, and hellos show that card.
     * sendSos also takes its name from that card unless revealName is set.
     */
    private var hiddenFromStrangers = false
    /**
     * A bridge adds INTERNET_BRIDGE to its hello capabilities. It accepts routed packets for other
     * nodes over internet links and may send relayed routed packets out over the internet when the
     * destination is not reachable locally. It also advertises its route table on every link,
     * internet ones included.
     */
    private var internetBridge = false
    /**
     * Enables the internet-first path. Own routed packets for a destination recently heard over a
     * relay go to the relay and are held out of local inventories until their internetFirstAt
     * deadline passes or the relay is lost.
     */
    private var internetFirst = false
    /**
     * Set on a node that acts as an internet relay. In this mode there is no internet-first path,
     * no route advertisement, no passing on or spreading of profile cards, and route entries are
     * accepted only from hubs that pass hubMayRoute. On internet links, routed packets go only
     * toward their destination or its best next hop.
     */
    var internetRelayMode = false
    private var onPushRegistration: ((NodeId, Long, PushRegisterPayload) -> Unit)? = null
    private var onRelayStored: ((Packet, Boolean) -> Unit)? = null
    private var ownPartnerCert: PartnerCert? = null
    /**
     * The registration last given to setPushRegistration. It is offered to each push-capable relay
     * link on activation and again by sendPushRegistration.
     */
    private var pushRegistration: PushRegisterPayload? = null
    /**
     * Sum of encodedSize over every entry in stored, own packets included. putStored adds and
     * removeStored subtracts, so it must change only through them. storeFull compares it with
     * config.maxStoreBytes.
     */
    private var storedBytes = 0L
    /**
     * Set when links, peers or routes change. flushTopology clears it and sends at most one route
     * update per active link, so several changes during one receive, tick or link event go out
     * together.
     */
    private var topologyDirty = false

    private val identity: IdentityKeys = identity
    val nodeId: NodeId = identity.nodeId
    /**
     * Our public signing key. buildPacket uses it as senderKey, setPartnerCert verifies our
     * certificate against it, and learnPartner skips certificates signed for it.
     */
    private val signingKey = identity.keyBundle.signingKey

    /** The user's own display name, kept apart from any partner certificate's name. */
    private var ownDisplayName: String = ProfileText.displayName(displayName) ?: defaultName(nodeId)

    /** Live engine counters. */
    val stats = MeshStats()

    /**
     * Signed at construction with issuedAt taken from the clock. updateProfile replaces it and
     * keeps issuedAt strictly increasing, so each new card is newer than the previous one.
     */
    private var profileCard: ProfileCard = crypto.signProfile(
        identity,
        ProfileCard.unsigned(
            keys = identity.keyBundle,
            displayName = ProfileText.displayName(displayName) ?: defaultName(nodeId),
            status = null, avatarHash = null, issuedAt = clock.nowMillis(),
        ),
    )

    /** What strangers are shown; starts out as the same card as [profileCard]. */
    private var publicCard: ProfileCard = profileCard

    /** Our own profile card, signed and ready to ship. */
    val profile: ProfileCard get() = profileCard

    // A partner state that fails to load is treated as absent.
    private val partners = PartnerDirectory(crypto, config.partnerRoots).also {
        // restore receives the current time together with the loaded state. A thrown load reaches
        // it as null.
        it.restore(runCatching { store.loadPartnerState() }.getOrNull(), clock.nowMillis())
    }

    /** When our partner cert was last sent to each identity. */
    private val partnerCertSentAt = LinkedHashMap<NodeId, Long>()

    /**
     * setFriends replaces the whole set. Friends pass the default private-message filter and skip
     * the shared new-flood-author budget. They are spared as flood eviction victims where another
     * candidate exists, and learnProfile keeps their visible card when a newer hidden one arrives.
     */
    private var friends: Set<NodeId> = emptySet()
    /**
     * Supplied by the app. Every lookup goes through trusted(), which counts an exception as a
     * listener failure and falls back to STRANGER.
     */
    private var trustOf: (NodeId) -> SenderTrust = { SenderTrust.STRANGER }
    /**
     * Newest hidden card per node, kept apart from knownProfiles so that passOn forwards the
     * hidden card rather than any visible card we hold. It is bounded by maxKnownProfiles, with
     * the oldest insertion evicted first.
     */
    private val hiddenPublic = HashMap<NodeId, ProfileCard>()
    /**
     * Nodes whose current visible card reached us only privately: imported, from a contact code,
     * or inside a sealed message. passOn withholds these cards. A later public copy of the same
     * card, or a newer public card, clears the mark.
     */
    private val privatelyLearned = HashSet<NodeId>()
    /**
     * Maps the ids of quiet sends (presence, verify, verify ack, full name) to the node they were
     * sent to. onAckForMe settles an ack for such an id only when it comes from that node, and
     * only deletes our stored copy. Bounded by maxKnownProfiles, oldest first.
     */
    private val presenceOut = LinkedHashMap<PacketId, NodeId>()
    /**
     * Time each node was last heard from, through a message, an ack or a presence reply. Only
     * heardFrom updates it.
     */
    private val lastHeard = HashMap<NodeId, Long>()
    /**
     * When each sender last reached us over a relay link. A refresh removes and re-inserts the
     * entry, so the first key is the least recently heard and is dropped first once the map passes
     * maxKnownProfiles.
     */
    private val internetHeard = LinkedHashMap<NodeId, Long>()
    /**
     * Own packets handed to a relay under internet-first, mapped to the time they fall back to the
     * mesh. While a key is present, heldForInternet keeps the packet out of local inventories
     * except toward its destination.
     */
    private val internetFirstAt = LinkedHashMap<PacketKey, Long>()
    /**
     * Keys already released to the mesh. pushInternetFirst skips them, so the relay is not tried a
     * second time for the same packet.
     */
    private val internetFellBack = HashSet<PacketKey>()
    /**
     * Keys that may travel only over an internet relay link, set by sendPresence with viaRelay.
     * allowedOn refuses every other link for them, and pushToNeighbours never routes them through
     * the mesh.
     */
    private val relayOnly = HashSet<PacketKey>()
    private val listeners: MutableList<MeshListener> = ArrayList()
    /**
     * Every link by transport id, handshaking and active alike. Insertion order decides which link
     * firstOrNull picks in relayLink.
     */
    private val links = LinkedHashMap<String, Link>()
    private val peers = PeerTable(nodeId)
    private val seen = SeenCache(config.seenCapacity, clock = clock)
    /**
     * Every packet held for store-and-forward, own or relayed, keyed by id and sender. Insertion
     * order is age order, since init loads oldest first. The index maps below must mirror this
     * map, and only putStored and removeStored add or remove keys.
     */
    private val stored = LinkedHashMap<PacketKey, StoredPacket>()
    /**
     * Keys per packet id. It is a list because different senders may reuse an id; inventories and
     * requests use sender tags to tell them apart.
     */
    private val storedById = HashMap<PacketId, MutableList<PacketKey>>()
    /**
     * Keys of routed packets per destination, so a new link or a route change can find what to
     * push.
     */
    private val storedByDest = HashMap<NodeId, LinkedHashSet<PacketKey>>()
    /**
     * Source label of each relayed packet (see Link.source). Own packets have no entry.
     */
    private val sourceOf = HashMap<PacketKey, String>()
    /**
     * Relayed keys grouped by source and then type, in insertion order. floodVictim and pickVictim
     * take the first key of a group, which is the oldest there.
     */
    private val bySource = HashMap<String, HashMap<PacketType, LinkedHashSet<PacketKey>>>()
    /**
     * Number of relayed packets per source. pickVictim evicts from the largest source first.
     */
    private val sourceSize = HashMap<String, Int>()
    /**
     * Relayed packets held per (sender, type). relay checks it against config.perOriginQuota and,
     * for voice rooms, MAX_STORED_ROOMS_PER_HOST. Own packets are not counted.
     */
    private val originCounts = HashMap<Pair<NodeId, PacketType>, Int>()
    /**
     * Relayed flood packets per flood type, compared with floodShare. Own floods are left out.
     */
    private val floodCounts = HashMap<PacketType, Int>()
    /**
     * Stored flood keys per type, own floods included, so sendSos and pushForLink can find SOS
     * floods.
     */
    private val floodKeys = HashMap<PacketType, LinkedHashSet<PacketKey>>()
    /**
     * In relay mode, the bridge peer each sender was last heard through, and when. hubMayRoute
     * accepts a hub's route entry only with a proof younger than hubProofTtlMs. The map is capped
     * at four times maxKnownProfiles.
     */
    private val hubProof = LinkedHashMap<NodeId, HubProof>()
    /**
     * Per (author, flood type) rate limiter, plus the newest SOS createdAt admitted. Each
     * admission re-inserts the entry, so the first key is the least recently admitted author and
     * is evicted first.
     */
    private val floodAuthors = LinkedHashMap<Pair<NodeId, PacketType>, FloodAuthor>()
    /**
     * One shared bucket per flood type for authors not yet in floodAuthors. The refill rate is the
     * per-minute setting divided by 60, per second. With 12 per minute it regains 0.2 tokens a
     * second, so once the burst is spent one new author is admitted every 5 seconds.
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
    /**
     * Voice rooms announced by other nodes. apply and expire return the changes that become
     * events.
     */
    private val voiceRooms = VoiceRoomBoard(config.maxVoiceRooms, config.maxVoiceRoomsPerHost)
    /**
     * Rooms we host, by hex room id, each with the stored key of its current announcement so that
     * a re-announce can replace it.
     */
    private val ownRooms = LinkedHashMap<String, OwnRoom>()
    /**
     * Delivery state of our own direct messages, restored at startup and saved on every change.
     * expireStore forgets a record OUTGOING_RETENTION_MS after it expires.
     */
    private val outgoing = LinkedHashMap<PacketId, OutgoingRecord>()

    /** Inbound packets kept for the local timeline; loaded from the store at startup
     * when [MeshConfig.durableInbox]. */
    private val inbox = LinkedHashMap<PacketKey, InboxRecord>()

    /**
     * Newest accepted card per node. learnProfile removes and re-inserts on each update, so the
     * first key is the stalest and goes first once the map passes maxKnownProfiles.
     */
    private val knownProfiles = LinkedHashMap<NodeId, ProfileCard>()
    /**
     * Blocked nodes. Their direct messages are dropped, their floods are not shown and their voice
     * rooms are hidden, but their floods are still stored and relayed.
     */
    private val blocked = HashSet<NodeId>()
    /**
     * Outstanding profile requests per node, with an attempt count that drives the backoff in
     * requestUnknownProfiles.
     */
    private val profileRequests = HashMap<NodeId, ProfileRequest>()
    /**
     * Per-owner limiter for spreading profile updates: PROFILE_SPREAD_BURST tokens, refilled at
     * one per profileSpreadIntervalMs. The oldest owner is dropped first past maxKnownProfiles.
     */
    private val spreadPerOwner = LinkedHashMap<NodeId, TokenBucket>()
    /**
     * Owners whose update could not be spread for lack of tokens. spreadPending retries them on
     * every tick.
     */
    private val pendingSpread = LinkedHashSet<NodeId>()
    /**
     * Global spread budget. The same setting gives the burst and the per-minute rate: with 30, the
     * bucket holds 30 tokens and refills at 0.5 a second.
     */
    private val spreadBudget = TokenBucket(
        config.profileSpreadsPerMinute,
        config.profileSpreadsPerMinute / 60.0,
        clock,
    )
    /**
     * Maps a message received for us to the id of the ack we built for it. A repeat of the message
     * uses it to rebuild or re-spread the ack. Capped at seenCapacity entries.
     */
    private val ackForMessage = LinkedHashMap<PacketKey, PacketId>()
    /**
     * Own acks that epidemicAllowed lets past ackEpidemicDelayMs, because their message arrived
     * again.
     */
    private val epidemicBoost = HashSet<PacketKey>()
    /**
     * Routed packets already pushed once toward a next hop, with that hop. pushToNeighbours skips
     * keys found here. Send failures, lost peers, dropped links and route changes remove keys so
     * the packet can be pushed again.
     */
    private val routePushed = HashMap<PacketKey, NodeId>()
    /**
     * Our own stored acks, in creation order. originate removes the oldest while there are more
     * than config.maxOwnAcks.
     */
    private val ownAcks = LinkedHashSet<PacketKey>()
    /**
     * Packets that arrived with no hops left, by id. A later copy with hops to spare is relayed by
     * onDuplicate, and inventory handling requests one. Capped at MAX_HOP_STARVED.
     */
    private val hopStarved = LinkedHashMap<PacketId, PacketKey>()
    /**
     * Floods the store had no room for, by id, with their expiry and last try. retryUnstoredFloods
     * requests them again once storeHasRoom is true, and onDuplicate relays a copy arriving over a
     * non-internet link.
     */
    private val unstoredFloods = LinkedHashMap<PacketId, UnstoredFlood>()
    /**
     * Stored keys that improveHops has already resent once. Capped at 4096, oldest first.
     */
    private val improvedResent = LinkedHashSet<PacketKey>()
    /**
     * Frames handed to the sink and not yet reported, by send id. onSendComplete resolves them,
     * and onLinkDown takes back those of a dead link.
     */
    private val inFlight = HashMap<Long, InFlight>()

    // Send ids start at a random positive value.
    private var nextSendId = (java.math.BigInteger(1, random.nextBytes(8)).toLong() ushr 2) + 1

    /**
     * expireStore stamps this. makeRoomFor rescans for expired packets only when
     * EXPIRE_SCAN_GAP_MS (one second) has passed, so a burst of arrivals against a full store does
     * not rescan each time.
     */
    private var lastExpireAt = Long.MIN_VALUE

    // Far enough in the past that the first admission is never held back.
    private var lastReserveAdmission = Long.MIN_VALUE / 2

    /**
     * Default policy: only friends may send private messages; setAcceptPrivateMessage replaces it.
     * onMessageForMe also lets through nodes verified here and owners of our unconfirmed pending
     * verifications.
     */
    private var acceptPrivateMessage: (NodeId) -> Boolean = { it in friends }
    // A verification state that fails to load is decoded as absent.
    private val invites = InviteBook.decode(runCatching { store.loadVerificationState() }.getOrNull())

    /**
     * Limits strangers sending a VERIFY while an invite is live. It holds 10 tokens and refills at
     * 10/60 a second, so after a burst of 10 one more is accepted every 6 seconds.
     */
    private val strangerVerifyBudget = TokenBucket(VERIFY_STRANGER_BURST, VERIFY_STRANGER_BURST / 60.0, clock)
    /**
     * When each sender last got a re-sent verify ack. At most one per RE_ACK_GAP_MS per sender,
     * and at most 64 senders are tracked.
     */
    private val reAckAt = LinkedHashMap<NodeId, Long>()
    /**
     * createdAt of the newest full name accepted from each sender, so older or equal copies are
     * ignored.
     */
    private val fullNameAt = LinkedHashMap<NodeId, Long>()
    /**
     * Our latest full-name packet per recipient, so shareFullName can retire the previous one from
     * the store and from presenceOut.
     */
    private val fullNameOut = LinkedHashMap<NodeId, PacketId>()

    /**
     * Restores in order: unexpired seen records, outgoing records, the inbox if durable, stored
     * packets, and finally an invite prune. All of this runs before any link can come up.
     */
    init {
        val now = clock.nowMillis()
        // Seen records past expiry are not loaded, so an id whose lifetime is over can be accepted
        // again.
        for (record in store.loadSeen()) {
            if (record.expiresAt > now) {
                seen.restore(record.packetId, record.sender, record.expiresAt)
            }
        }
        // Outgoing records load whatever their expiry; the next expireStore marks or forgets stale
        // ones.
        for (record in store.loadOutgoing()) {
            outgoing[record.packetId] = record
        }
        if (config.durableInbox) {
            // Sorting by receivedAt puts the oldest inbox entry first, which keepInInbox relies on
            // when it evicts the first key past config.maxInbox.
            for (record in store.loadInbox().sortedBy { it.receivedAt }) {
                if (record.packet.isExpired(now)) {
                    store.deleteInbox(record.packet.packetId, record.packet.senderId)
                    continue
                }
                inbox[record.packet.key] = record
            }
        }
        // Sorting by receivedAt before putStored keeps the stored map oldest first. Expired packets
        // are deleted from the store rather than loaded.
        for (entry in store.loadPackets().sortedBy { it.receivedAt }) {
            if (entry.packet.isExpired(now)) {
                store.deletePacket(entry.packet.packetId, entry.packet.senderId)
                continue
            }
            // Per-session delivery state does not survive a restart.
            putStored(
                entry.copy(forwardedTo = emptySet()),
                false,
                entry.source ?: "origin:${entry.packet.senderId.hex()}",
            )
        }
        // prune reports whether anything changed; the state is written back only then.
        if (invites.prune(now)) {
            saveInvites()
        }
    }

    /**
     * Added to the built-in capability set in each hello. A change takes effect with the next
     * hello sent.
     */
    var extraCapabilities: Set<Capability> = emptySet()

    /**
     * newestCreatedAt starts at Long.MIN_VALUE, so an author's first SOS is never superseded. Only
     * SOS admission advances it.
     */
    private class FloodAuthor(val bucket: TokenBucket, var newestCreatedAt: Long)

    /**
     * The bridge peer a sender was heard through, and when (see hubProof).
     */
    private class HubProof(val hub: NodeId, val at: Long)

    /**
     * The link a send id belongs to and its frame, so a failed or stranded send can be undone.
     */
    private class InFlight(val linkId: String, val frame: Outgoing)

    /**
     * attempts is 0 for the first request and grows by one with each repeat.
     */
    private class ProfileRequest(val at: Long, val attempts: Int)

    /**
     * triedAt is mutable so that retries can update it in place.
     */
    private class UnstoredFlood(val key: PacketKey, val expiresAt: Long, var triedAt: Long)

    /**
     * A link starts HANDSHAKING and becomes ACTIVE in activate. Until then, receive drops
     * everything except link-local frames, and handleLinkLocal accepts only hellos.
     */
    private enum class LinkState { HANDSHAKING, ACTIVE }

    // ---- derived ----------------------------------------------------------

    val publicProfile: ProfileCard get() = publicCard

    /**
     * Re-signs both cards through updateProfile, which also resends hello on every active link so
     * neighbours see the new public card.
     */
    fun setHiddenFromStrangers(hidden: Boolean) {
        if (hiddenFromStrangers == hidden) return
        hiddenFromStrangers = hidden
        updateProfile(ownDisplayName, profileCard.status, profileCard.avatarHash)
    }

    /**
     * Takes the set as given; nothing is resent or re-evaluated when it changes.
     */
    fun setFriends(ids: Set<NodeId>) {
        friends = ids
    }

    /**
     * Marks the topology dirty and flushes at once, because a bridge advertises routes differently
     * from a plain node.
     */
    fun setInternetBridge(on: Boolean) {
        if (internetBridge == on) return
        internetBridge = on
        topologyDirty = true
        flushTopology()
    }

    /**
     * Turning internet-first off releases every held packet to the mesh straight away.
     */
    fun setInternetFirst(on: Boolean) {
        if (internetFirst == on) return
        internetFirst = on
        if (!on) fallBackAll()
    }

    /**
     * Only a change to a non-null registration is sent. Setting null sends nothing; it only stops
     * later activations and sendPushRegistration from offering one.
     */
    fun setPushRegistration(registration: PushRegisterPayload?) {
        val changed = registration != pushRegistration
        pushRegistration = registration
        if (changed && registration != null) sendPushRegistration()
    }

    fun setTrustOf(trust: (NodeId) -> SenderTrust) {
        trustOf = trust
    }

    /**
     * Replaces the filter onMessageForMe applies to senders not already verified or pending.
     */
    fun setAcceptPrivateMessage(accept: (NodeId) -> Boolean) {
        acceptPrivateMessage = accept
    }

    // ---- internet-first routing -------------------------------------------

    private fun Link.isInternet() = transport == TransportKind.INTERNET

    /**
     * An active internet link whose peer advertised INTERNET_RELAY.
     */
    private fun Link.isRelay() = state == LinkState.ACTIVE &&
        isInternet() &&
        Capability.INTERNET_RELAY in capabilities

    /**
     * A relay-mode node never counts as connected to a relay, which keeps internet-first off for
     * it.
     */
    private fun relayConnected(): Boolean = !internetRelayMode && links.values.any { it.isRelay() }

    /**
     * True when the node was heard over a relay within config.internetOnlineMs. With a 60,000 ms
     * limit, a node heard at 1,000 and checked at 50,000 has an age of 49,000 and counts as
     * online. A heard time ahead of now gives a negative age and fails the range.
     */
    private fun onlineOnRelay(node: NodeId, now: Long = clock.nowMillis()): Boolean =
        node in internetHeard && now - internetHeard[node]!! in 0..config.internetOnlineMs

    /**
     * Whether an own packet for dest should go internet-first: the mode is on, dest is not us, a
     * relay is connected and dest was heard over it recently.
     */
    fun internetRoute(dest: NodeId): Boolean =
        internetFirst && dest != nodeId && relayConnected() && onlineOnRelay(dest)

    /**
     * The nodes internetRoute would currently send through the relay, excluding this node.
     */
    fun internetRoutePeers(): Set<NodeId> {
        if (!internetFirst || !relayConnected()) return emptySet()
        val now = clock.nowMillis()
        return internetHeard.keys.filterTo(HashSet()) { it != nodeId && onlineOnRelay(it, now) }
    }

    fun lastHeardOverInternet(node: NodeId): Long? = internetHeard[node]

    /**
     * Keeps internetHeard from routed packets addressed to us whose createdAt lies within
     * internetFreshMs of now, in either direction. A multi-hop message over a non-internet link
     * removes the sender, since it reaches us through the mesh. An arrival over a relay link
     * refreshes the sender.
     */
    private fun noteInternetArrival(link: Link, packet: Packet) {
        if (internetRelayMode) return
        if (packet.destination != nodeId) return
        if (packet.type.scope != PacketScope.ROUTED) return
        val now = clock.nowMillis()
        if (abs(now - packet.createdAt) > config.internetFreshMs) return

        val sender = packet.senderId
        if (!link.isRelay()) {
            if (!link.isInternet() && packet.type == PacketType.MESSAGE && packet.hopCount > 0) {
                internetHeard.remove(sender)
            }
            return
        }

        if (sender == nodeId || sender in blocked) return
        // Removing and re-inserting moves the sender to the end of the insertion order.
        internetHeard.remove(sender)
        internetHeard[sender] = now
        // Evict the oldest entries once over the limit.
        while (internetHeard.size > config.maxKnownProfiles) {
            internetHeard.remove(internetHeard.keys.first())
        }
    }

    /**
     * Returns how many links were offered the registration; 0 when none is set.
     */
    fun sendPushRegistration(): Int {
        val registration = pushRegistration ?: return 0
        val targets = links.values.filter { it.offersPush(registration.provider) }
        targets.forEach { link -> sendControl(link, registration) }
        return targets.size
    }

    /**
     * Counts the links that could carry a registration for the provider, which defaults to that of
     * the current registration.
     */
    fun pushRelayLinks(provider: PushRegisterPayload.Provider =
        pushRegistration?.provider ?: PushRegisterPayload.Provider.APNS): Int =
        links.values.count { it.offersPush(provider) }

    fun relayOffersPush(provider: PushRegisterPayload.Provider =
        PushRegisterPayload.Provider.APNS): Boolean =
        links.values.any { it.offersPush(provider) }

    /**
     * Only an active internet link to a relay, outside relay mode, whose capabilities include the
     * push flag for that provider.
     */
    private fun Link.offersPush(provider: PushRegisterPayload.Provider): Boolean {
        if (internetRelayMode || state != LinkState.ACTIVE || !isInternet()) return false
        if (Capability.INTERNET_RELAY !in capabilities) return false
        return when (provider) {
            PushRegisterPayload.Provider.APNS -> Capability.PUSH_NOTIFY in capabilities
            PushRegisterPayload.Provider.FCM -> Capability.PUSH_NOTIFY_FCM in capabilities
        }
    }

    /**
     * Handed to the callback only in relay mode, over an internet link, when a callback is set,
     * and only for packets addressed to this node.
     */
    private fun onPushRegister(link: Link, packet: Packet, payload: PushRegisterPayload) {
        val sink = onPushRegistration?.takeIf { internetRelayMode && link.isInternet() }
        if (sink == null) return drop(DropReason.RELAY_DISABLED, "push registration not offered")
        if (packet.destination != nodeId) {
            return drop(DropReason.INVALID, "push registration for another node")
        }
        sink(packet.senderId, packet.createdAt, payload)
    }

    /**
     * A null table is not full.
     */
    private fun RouteInfoPayload?.isFull(): Boolean =
        this != null && entries.size >= RouteInfoPayload.MAX_ENTRIES

    /**
     * True only for a direct peer whose every transport is INTERNET. An unknown peer, a null id or
     * an empty transport set gives false.
     */
    private fun internetOnly(peer: NodeId?): Boolean {
        val transports = peers.direct(peer ?: return false)?.transports
        return !transports.isNullOrEmpty() &&
            transports.all { it == TransportKind.INTERNET }
    }

    /**
     * Decides whether a stored packet may go out on a link. Voice rooms need the peer's
     * capability, and relay-only keys need an internet relay link. Non-internet links then take
     * anything else. Internet links refuse floods and file packets, then apply the relay-mode or
     * bridge rules.
     */
    private fun allowedOn(link: Link, entry: StoredPacket): Boolean {
        if (entry.packet.type == PacketType.VOICE_ROOM &&
            Capability.VOICE_ROOMS !in link.capabilities
        ) return false
        if (entry.key in relayOnly) return link.isInternet() && Capability.INTERNET_RELAY in link.capabilities
        if (!link.isInternet()) return true

        val packet = entry.packet
        if (packet.type.scope == PacketScope.FLOOD) return false

        if (packet.type == PacketType.FILE_META || packet.type == PacketType.FILE_CHUNK) return false

        // A relay sends a routed packet only to its destination, or to the peer that is the best
        // next hop toward it.
        if (internetRelayMode) {
            return packet.destination == link.peer ||
                peers.bestRoute(packet.destination)?.via == link.peer
        }

        // Otherwise our own packets may use the internet. Relayed ones may use it only on a
        // bridge, and only for a destination not reachable locally.
        return entry.own || (internetBridge && !reachableLocally(packet.destination))
    }

    /**
     * Reachable locally when the destination is a direct peer over some non-internet transport, or
     * when its best route goes through a peer that is not internet-only.
     */
    private fun reachableLocally(dest: NodeId): Boolean {
        if (peers.direct(dest)?.transports?.any { it != TransportKind.INTERNET } == true) return true
        return peers.bestRoute(dest)?.via?.let { !internetOnly(it) } ?: false
    }

    /**
     * First active internet relay link, in insertion order, that may carry the entry. Always null
     * in relay mode.
     */
    private fun relayLink(entry: StoredPacket): Link? {
        if (internetRelayMode) return null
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
        // Checks the input before touching state. An unusable name, or an avatar hash that is not
        // 32 bytes, returns false and leaves the cards unchanged.
        val linkDisplayName = ProfileText.displayName(displayName) ?: return false
        if (avatarHash != null && avatarHash.size != 32) return false
        // With a partner certificate, the certificate's display name, when valid, becomes the name
        // on our signed card. ownDisplayName still keeps the user's own name, so clearing the
        // certificate restores it.
        val cert = ownPartnerCert
        val localDisplayName = cert?.let { ProfileText.displayName(it.displayName) }
            ?: linkDisplayName
        // Keeps issuedAt strictly increasing even if the clock goes back. With the previous card
        // at 1,500 and now at 1,000, the new card is issued at 1,501.
        val issuedAt = max(clock.nowMillis(), profileCard.issuedAt + 1)
        val card = crypto.signProfile(
            identity,
            ProfileCard.unsigned(identity.keyBundle, localDisplayName, ProfileText.status(status), avatarHash, issuedAt),
        )

        profileCard = card
        ownDisplayName = linkDisplayName
        // A partner certificate takes precedence over hiding. Only without one does
        // hiddenFromStrangers produce a separate anonymous card, signed with the same issuedAt.
        publicCard = if (cert != null) {
            card.withPartnerCert(cert.encode())
        } else if (hiddenFromStrangers) {
            crypto.signProfile(identity, ProfileCard.unsigned(identity.keyBundle, ProfileCard.HIDDEN_NAME, null, null, issuedAt))
        } else {
            card
        }

        // Resends hello without an echo on every active link, so peers receive the new public
        // card.
        activeLinks().forEach { sendHello(it, null) }
        return true
    }

    /**
     * Verifies the certificate against our signing key. A valid certificate that differs from the
     * current one is adopted. Any other result is returned as it is, with no state change.
     */
    fun setPartnerCert(bytes: ByteArray): CertCheck {
        val check = partners.verifier.verifyCert(bytes, signingKey, clock.nowMillis(), partners)
        val valid = check as? CertCheck.Valid
        val cert = valid?.cert ?: return check
        if (cert != ownPartnerCert) {
            ownPartnerCert = cert
            // Forgetting when the old certificate was sent lets partnerCertDue offer the new one
            // to every recipient straight away.
            partnerCertSentAt.clear()
            updateProfile(ownDisplayName, profileCard.status, profileCard.avatarHash)
            log(MeshEvent.Log.Level.INFO, "partner certificate set: '${cert.displayName}' until ${cert.expiresAt}")
        }
        return check
    }

    /**
     * Does nothing when no certificate is set.
     */
    fun clearPartnerCert() {
        if (ownPartnerCert == null) return
        ownPartnerCert = null
        partnerCertSentAt.clear()
        // Rebuilds the profile with the user's own name and the current status and avatar.
        updateProfile(ownDisplayName, profileCard.status, profileCard.avatarHash)
    }

    val partnerCert: PartnerCert? get() = ownPartnerCert

    /**
     * Our certificate, but only while the partner rules report no problem with it; otherwise null,
     * so it is not attached to anything we send.
     */
    private fun activePartnerCert(now: Long = clock.nowMillis()): PartnerCert? {
        val own = ownPartnerCert ?: return null
        return if (partners.verifier.rules(own, now, partners) == null) own else null
    }

    /**
     * For this node, the active certificate. For others, whatever the partner directory holds at
     * the current time.
     */
    fun partnerOf(node: NodeId): PartnerCert? {
        if (node == nodeId) return activePartnerCert()
        return partners.partnerOf(node, clock.nowMillis())
    }

    fun partnerStatus(node: NodeId): PartnerStatus =
        partners.status(node, clock.nowMillis())

    fun lastPartnerCertOf(node: NodeId): PartnerCert? = partners.lastCertOf(node)

    fun partnerIdOf(node: NodeId): PartnerId? = partners.partnerIdOf(node)

    fun nodesOfPartner(id: PartnerId): Set<NodeId> = partners.nodesOf(id)

    fun partnerNames(): List<String> = partners.partnerNames

    fun partnerProfile(id: PartnerId): PartnerProfile? = partners.profile(id)

    /**
     * A partner counts as revoked only once its recorded revocation time has been reached.
     */
    fun partnerRevoked(id: PartnerId): Boolean =
        partners.partnerRevokedAt(id)?.let { it <= clock.nowMillis() } == true

    /**
     * Maps the rule problem for our certificate onto a status; problems not listed count as
     * INVALID.
     */
    fun ownPartnerStatus(): PartnerStatus {
        val own = ownPartnerCert ?: return PartnerStatus.NONE
        return when (partners.verifier.rules(own, clock.nowMillis(), partners)) {
            null -> PartnerStatus.VALID
            PartnerProblem.EXPIRED -> PartnerStatus.EXPIRED
            PartnerProblem.REVOKED_SERIAL,
            PartnerProblem.REVOKED_PARTNER,
            PartnerProblem.REVOKED_ISSUER -> PartnerStatus.REVOKED
            else -> PartnerStatus.INVALID
        }
    }

    /**
     * Persists the partner state when the feed was accepted as valid.
     */
    fun acceptPartnerFeed(bytes: ByteArray): FeedCheck {
        // A rejected feed leaves the saved partner state untouched.
        val outcome = partners.acceptFeed(bytes, clock.nowMillis())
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
            partnerCert = if (withPartnerCert) activePartnerCert()?.encode() else null,
        )

    /**
     * Feeds a certificate carried by a card, broadcast, voice room or message into the partner
     * directory, skipping our own key. PartnerLearned fires only when the sender's partner changes
     * to a non-null value. savePartners then writes only if the directory reports changes.
     */
    private fun learnPartner(bytes: ByteArray?, authorKey: ByteArray) {
        if (bytes == null || authorKey.contentEquals(signingKey)) return
        val now = clock.nowMillis()
        val sender = NodeId.fromSigningKey(authorKey)
        val before = partners.partnerOf(sender, now)
        partners.learn(
            certBytes = bytes,
            authorKey = authorKey,
            now = now,
        )
        val after = partners.partnerOf(sender, now)
        if (after != null && after != before) {
            log(MeshEvent.Log.Level.INFO, "partner ${sender.short()} '${after.displayName}'")
            emit(MeshEvent.PartnerLearned(sender, after))
        }
        savePartners()
    }

    /**
     * Writes only when the directory has changes. A failed write is counted as an internal error;
     * the state stays dirty, so a later save writes it.
     */
    private fun savePartners() {
        if (!partners.dirty) return
        try {
            store.savePartnerState(partners.encode())
        } catch (e: Exception) {
            internalError("saving the partner state", e)
        }
    }

    // The certificate is resent to a node at most once a day.
    private fun partnerCertDue(to: NodeId, now: Long): PartnerCert? {
        // Returns our active certificate unless it went to this node within
        // PARTNER_CERT_RESEND_MS. Sent at 1,000 and checked at 1,000 + 86,399,999, it is still
        // suppressed. A clock that has moved behind the last send makes it due again.
        val own = activePartnerCert(now) ?: return null
        val last = partnerCertSentAt[to]
        if (last != null && now >= last && now - last < PARTNER_CERT_RESEND_MS) return null
        return own
    }

    /**
     * Seals an empty presence message that carries our full card, with lifetime
     * PRESENCE_LIFETIME_SEC, and records its id in presenceOut so the ack refreshes lastHeard.
     * Returns null when sealing fails; throws for our own node.
     */
    fun sendPresence(recipient: KeyBundle, viaRelay: Boolean = false): PacketId? {
        require(recipient.nodeId != nodeId) { "cannot ping yourself" }
        val packetId = PacketId.generate(clock, random)
        val content = ChatContent(ChatContentKind.PRESENCE, null)
            .withSenderCard(profileCard.encode())
        val packet = try {
            crypto.sealMessage(
                identity = identity,
                recipient = recipient,
                content = content,
                packetId = packetId,
                lifetimeSec = PRESENCE_LIFETIME_SEC,
            )
        } catch (e: SealException) {
            log(
                MeshEvent.Log.Level.WARN,
                "presence to ${recipient.nodeId.short()} not sent: ${e.reason}",
            )
            return null
        }
        presenceOut[packetId] = recipient.nodeId
        while (presenceOut.size > config.maxKnownProfiles) {
            val oldest = presenceOut.keys.first()
            presenceOut.remove(oldest)
        }
        // Marking the key before originate makes pushToNeighbours send it only through a relay
        // link.
        if (viaRelay) relayOnly.add(packet.key)
        originate(packet)
        return packetId
    }

    fun lastHeardFrom(node: NodeId): Long? = lastHeard[node]

    /**
     * Prunes before and after adding the token so the book stays within its limits, then persists
     * it.
     */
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
        // Reuses the newest issued token while it is under two minutes old; otherwise issues a new
        // one. A token issued at 0 is reused when asked at 90,000, and a fresh one is made at
        // 120,000. The code and link both embed our signed card and the token.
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
            expiresAt = token.issuedAt + 600_000L,
            rotateAt = token.issuedAt + 120_000L,
        )
    }

    /**
     * Issues a fresh invite token on every call.
     */
    fun nfcCredentials(): NfcCredentials =
        NfcCredentials.create(crypto, identity, profileCard, issueInviteToken())

    /**
     * A failed parse, or our own card, returns straight away with no verification. A code scanned
     * in person that carries a token also starts a mutual verification.
     */
    fun importContact(text: String, origin: ContactCode.Origin): ImportedContact {
        val result = ContactCode.parse(text, crypto, origin)
        if (result !is ContactCode.Result.Ok || result.card.nodeId == nodeId) return ImportedContact(result)
        importProfile(result.card)
        val inviteToken = result.inviteToken
        val verify = if (origin == ContactCode.Origin.SCANNED_IN_PERSON && inviteToken != null) {
            requestMutualVerification(result.card, inviteToken)
        } else null
        return ImportedContact(result, verify)
    }

    /**
     * Idempotent per token: a pending verification for the same owner returns its existing id
     * instead of sending again. Returns null for our own card, a card that does not verify, or a
     * failed seal.
     */
    fun requestMutualVerification(owner: ProfileCard, token: InviteToken): PacketId? {
        if (owner.nodeId == nodeId || !crypto.verifyProfile(owner)) return null
        val now = clock.nowMillis()
        invites.prune(now)
        invites.pending[token.hex()]?.takeIf { it.owner == owner.nodeId }?.let { return it.verifyId }
        // Learned privately, so the owner's card is not passed on to other peers.
        learnProfile(owner, privately = true)
        val content = ChatContent(kind = ChatContentKind.VERIFY, inviteToken = token.bytes)
        val id = sendQuiet(owner.keys, content, VERIFY_LIFETIME_SEC) ?: return null
        invites.pending[token.hex()] = InviteBook.Pending(token, owner.nodeId, now, id)
        invites.prune(now)
        saveInvites()
        log(MeshEvent.Log.Level.INFO, "verify sent to ${owner.nodeId.short()}")
        return id
    }

    /**
     * True when the node was verified through our own invite exchange, or when the app's trust
     * callback marks it so.
     */
    fun isVerifiedInPerson(node: NodeId): Boolean =
        invites.verifiedHere.containsKey(node) || trusted(node) == SenderTrust.VERIFIED_IN_PERSON

    /**
     * Forgets the local verification and any pending verifications toward the node; persists only
     * if something was removed.
     */
    fun forgetVerification(node: NodeId) {
        val verified = invites.verifiedHere.remove(node) != null
        val pending = invites.pending.entries.removeAll { it.value.owner == node }
        if (verified || pending) saveInvites()
    }

    /**
     * Sent only to a node verified in person; a null fullName is sent as it is. The previous
     * full-name packet to the same recipient is taken out of presenceOut and the store, so only
     * the latest keeps travelling.
     */
    fun shareFullName(recipient: KeyBundle): PacketId? {
        if (recipient.nodeId == nodeId || !isVerifiedInPerson(recipient.nodeId)) return null
        val id = sendQuiet(
            recipient,
            ChatContent(kind = ChatContentKind.PROFILE_PRIVATE, fullName = fullName),
            FULL_NAME_LIFETIME_SEC,
        ) ?: return null
        fullNameOut.remove(recipient.nodeId)?.let { previous ->
            presenceOut.remove(previous)
            removeStored(PacketKey(previous, nodeId))
        }
        fullNameOut[recipient.nodeId] = id
        while (fullNameOut.size > config.maxKnownProfiles) fullNameOut.remove(fullNameOut.keys.first())
        return id
    }

    /**
     * Sets the name, shares it with each listed contact, and returns how many sends succeeded.
     * shareFullName skips contacts not verified in person.
     */
    fun setFullName(name: String?, verifiedContacts: Collection<KeyBundle>): Int {
        fullName = name
        return verifiedContacts.fold(0) { sent, contact ->
            if (shareFullName(contact) != null) sent + 1 else sent
        }
    }

    /**
     * Seals a control message with our card and originates it without an outgoing record. Its id
     * goes into presenceOut, so the recipient's ack only deletes our stored copy. Returns null on
     * a seal failure.
     */
    private fun sendQuiet(recipient: KeyBundle, content: ChatContent, ttlSeconds: Long): PacketId? {
        val packetId = PacketId.generate(clock, random)
        val packet = try {
            crypto.sealMessage(
                identity = identity,
                recipient = recipient,
                content = content.withSenderCard(profileCard.encode()),
                packetId = packetId,
                lifetimeSec = ttlSeconds,
            )
        } catch (e: SealException) {
            log(MeshEvent.Log.Level.WARN, "${content.kind} to ${recipient.nodeId.short()} not sent: ${e.reason}")
            return null
        }
        presenceOut[packetId] = recipient.nodeId
        while (presenceOut.size > config.maxKnownProfiles) presenceOut.remove(presenceOut.keys.first())
        originate(packet)
        return packetId
    }

    /**
     * A failed write is counted and logged, not thrown.
     */
    private fun saveInvites() {
        try {
            store.saveVerificationState(invites.encode())
        } catch (e: Exception) {
            internalError("saving the verification state", e)
        }
    }

    /**
     * Removes the message from the in-memory inbox and from the store; unknown keys are ignored.
     */
    fun confirmDelivered(id: PacketId, sender: NodeId) {
        if (inbox.remove(PacketKey(id, sender)) != null) {
            store.deleteInbox(id, sender)
        }
    }

    @Deprecated(
        "Ids are not unique across authors: pass the sender",
        ReplaceWith("confirmDelivered(id, sender)"),
    )
    /**
     * Confirms every kept message with this id, whichever sender it came from.
     */
    fun confirmDelivered(id: PacketId) {
        val matches = inbox.keys.filter { it.id == id }
        matches.forEach { confirmDelivered(it.id, it.sender) }
    }

    // ============ durable inbox ============

    /**
     * Re-opens every kept inbox message and emits it again; one that no longer decrypts
     * is confirmed as delivered instead.
     */
    fun redeliverInbox() {
        // Iterates a copy because confirmDelivered removes entries during the loop.
        for (record in inbox.values.toList()) {
            val packet = record.packet
            val payload = runCatching { PayloadCodec.decode(packet) }.getOrNull()
                as? MessagePayload
            val content = payload?.let { crypto.openMessage(identity, packet, it) }
            if (content == null) {
                confirmDelivered(packet.packetId, packet.senderId) // no longer decryptable
                continue
            }
            emit(
                MeshEvent.MessageReceived(
                    packetId = packet.packetId,
                    sender = packet.senderId,
                    senderSigningKey = packet.senderKey,
                    content = content,
                    createdAt = packet.createdAt,
                    hopCount = packet.hopCount,
                    senderTrust = trusted(packet.senderId),
                    partner = partners.partnerOf(packet.senderId, clock.nowMillis()),
                )
            )
        }
    }

    /**
     * Blocking also removes the host's rooms from the nearby board and reports each as BLOCKED;
     * unblocking does not bring them back.
     */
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
        // The lifetime is clamped to between 60 seconds and the MESSAGE policy maximum, so 10
        // becomes 60. A seal failure is recorded as a FAILED outgoing record and the id is still
        // returned, so callers must watch the status rather than catch an exception.
        require(recipient.nodeId != nodeId) { "cannot message yourself" }
        val messageId = PacketId.generate(clock, random)
        val lifetime = lifetimeSec.coerceIn(60, Protocol.policy(PacketType.MESSAGE).maxLifetimeSec)
        val packet = try {
            seal(recipient, content, messageId, lifetime, track = true)
        } catch (e: SealException) {
            // A message that can't be sealed is reported as a failed delivery instead of thrown.
            failOutgoing(messageId, recipient.nodeId, lifetime, e.reason)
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
        // Seals with a throwaway id and track off, so nothing is sent and partnerCertSentAt is not
        // touched.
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
        // Builds up to three candidates, from largest to smallest, and seals the first that fits.
        // With no card from the caller and a certificate due, it tries card plus certificate, then
        // card only, then the bare content. When the caller supplied a card, the bare step is left
        // out.
        val now = clock.nowMillis()
        val cert = if (content.partnerCert != null) {
            null // an explicit attachment wins
        } else {
            partnerCertDue(recipient.nodeId, now)
        }
        val certBytes = cert?.encode()
        val withCard = if (content.senderCard != null) content
        else content.withSenderCard(profileCard.encode())
        val variants = listOfNotNull(
            certBytes?.let { withCard.withPartnerCert(it) }, // full
            withCard,                                        // drop certificate
            if (content.senderCard == null) content else null, // drop card
        )
        for ((i, candidate) in variants.withIndex()) {
            try {
                val packet = crypto.sealMessage(identity, recipient, candidate, messageId, lifetimeSec)
                // Record the offer made, and cap the bookkeeping. Untracked probes count
                // nothing: a hypothetical send must not consume a partner certificate.
                if (track && certBytes != null && candidate.partnerCert != null) {
                    // Removing and re-inserting moves the recipient to the end, so the bound
                    // evicts the recipient served least recently.
                    partnerCertSentAt.remove(recipient.nodeId)
                    partnerCertSentAt[recipient.nodeId] = now
                    while (partnerCertSentAt.size > config.maxKnownProfiles) {
                        partnerCertSentAt.remove(partnerCertSentAt.keys.first())
                    }
                }
                return packet
            } catch (e: SealException) {
                // Only TOO_LARGE moves on to the next, smaller candidate. On the last candidate
                // the exception reaches the caller.
                if (e.reason != SendFailure.TOO_LARGE || i == variants.lastIndex) throw e
            }
        }
        // Not reached in practice: withCard is always in the list, so every path through the loop
        // returns or throws.
        error("unreachable")
    }

    /** [withPartnerCert] attaches our active partner certificate. */
    fun sendBroadcast(
        text: String,
        channel: String? = null,
        lifetimeSec: Long = Protocol.policy(PacketType.BROADCAST).defaultLifetimeSec,
        withPartnerCert: Boolean = true,
    ): PacketId {
        // Length is measured in UTF-16 chars. Both checks throw IllegalArgumentException before
        // anything is built.
        require(text.length <= 500) { "broadcast too long" }
        require(lifetimeSec in 60..Protocol.policy(PacketType.BROADCAST).maxLifetimeSec) { "broadcast lifetime out of range" }
        // Only an active certificate is attached, and only when asked.
        val cert = if (withPartnerCert) activePartnerCert()?.encode() else null
        val payload = BroadcastPayload(
            text = text,
            displayName = publicCard.displayName,
            channel = channel,
            partnerCert = cert,
        )
        // A broadcast that no longer fits with the certificate attached is refused.
        if (cert != null && !payload.fits) throw IllegalArgumentException("broadcast too long for the partner certificate")
        // Addressed to BROADCAST and signed, then stored and pushed like every own packet.
        val packet = buildPacket(
            type = PacketType.BROADCAST,
            destination = NodeId.BROADCAST,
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
        // The name comes from the public card when we are hidden and revealName is false. A hidden
        // profile without a partner certificate therefore sends ProfileCard.HIDDEN_NAME.
        val packet = buildPacket(
            type = PacketType.SOS,
            destination = NodeId.BROADCAST,
            payload = SosPayload(
                displayName = name,
                text = text,
                location = location,
                batteryPercent = batteryPercent,
                cancels = cancels,
                locatedAt = locatedAt?.takeIf { location != null },
            ),
        )
        // Only our newest SOS stays stored: drop our earlier ones before sending this.
        val superseded = floodKeys[PacketType.SOS].orEmpty().filter { it.sender == nodeId }
        // Removes only our own stored SOS floods; each removal also deletes the packet from the
        // store.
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
        // The SOS info carries the location timestamp only when the location itself is shared.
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
        // Uses the SOS default lifetime, which sendMessage then clamps into the MESSAGE policy
        // range.
        return sendMessage(recipient, chatContent, Protocol.policy(PacketType.SOS).defaultLifetimeSec)
    }

    /** Sends a read receipt for [messageId] to its original sender. No-op toward ourselves. */
    fun sendReadReceipt(messageId: PacketId, originalSender: NodeId) {
        // Sends a READ_ACK for the message id to its sender; nothing checks that such a message
        // was received.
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
        // Throws when voice rooms are disabled in the config. A closed payload must go through
        // closeVoiceRoom instead.
        if (!config.voiceRooms) {
            throw IllegalStateException("voice rooms are off in this build (MeshConfig.voiceRooms)")
        }
        require(!payload.closed) { "use closeVoiceRoom" }
        val key = payload.roomId.toHex()
        // Re-announcing a room we already host doesn't count against the limit.
        val freshening = key in ownRooms
        // At most MAX_OWN_ROOMS (2) rooms: a third new room throws, but re-announcing a room
        // already hosted does not.
        require(freshening || ownRooms.size < MAX_OWN_ROOMS) { "at most $MAX_OWN_ROOMS rooms at once" }
        val built = composeRoom(payload, withPartnerCert, hotspotInNearby)
        // composeRoom has already dropped the certificate if needed, so only an announcement that
        // is too big without it is refused here.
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
        // Without hotspotInNearby, a hotspot endpoint is replaced by the bare available flag. If
        // the result still does not fit, the certificate is the only thing dropped.
        val cert = if (withPartnerCert) activePartnerCert()?.encode() else null
        val stamped = payload.copy(hostName = publicCard.displayName, partnerCert = cert)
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
        // Removes the stored copy of the previous announcement first, so the store holds at most
        // one per hosted room.
        val key = payload.roomId.toHex()
        // Drop the stored announcement this room had before.
        val old = ownRooms.remove(key)
        old?.let { removeStored(it.key) }
        val packet = buildPacket(PacketType.VOICE_ROOM, NodeId.BROADCAST, payload)
        // A close removes the room; it leaves the own-rooms map so the quota frees.
        if (!payload.closed) {
            // requested keeps the caller's payload so it can be recomposed later; announcedAt
            // drives the re-announce timing in voiceRoomHousekeeping.
            ownRooms[key] = OwnRoom(
                payload, requested, clock.nowMillis(),
                packet.key, withPartnerCert,
                hotspotInNearby,
            )
        }
        // The close announcement itself is still stored and flooded; only ownRooms forgets the
        // room.
        originate(packet)
        return packet.packetId
    }

    /**
     * Announces that a room we host is closed. Returns null if we don't host [roomId].
     */
    fun closeVoiceRoom(roomId: ByteArray): PacketId? {
        // Keeps the name, endpoints and certificate of the last announcement; only closed changes.
        val room = ownRooms[roomId.toHex()] ?: return null
        // Keep the whole announcement, only flip the flag.
        val closed = room.payload.copy(closed = true)
        return announceRoom(closed, room.requested, room.withPartnerCert, room.hotspotInNearby)
    }

    /** Rooms we host right now, as announced. */
    fun ownVoiceRooms(): List<VoiceRoomPayload> = ownRooms.values.map { it.payload }

    /**
     * Room spec for a JOIN CODE, or null for a room we don't host. Without
     * [includeHotspot] the hotspot is left out entirely.
     */
    fun ownVoiceRoomForCode(roomId: ByteArray, includeHotspot: Boolean): VoiceRoomPayload? {
        // Starts from the requested payload, with our public name and no certificate. With
        // includeHotspot, the available flag survives only when no hotspot endpoint is set;
        // without it, both are cleared.
        val room = ownRooms[roomId.toHex()] ?: return null
        val basis = room.requested.copy(hostName = publicCard.displayName, partnerCert = null)
        return if (includeHotspot) {
            basis.copy(hotspotAvailable = basis.hotspotAvailable && basis.hotspot == null)
        } else {
            basis.copy(hotspot = null, hotspotAvailable = false)
        }
    }

    // ---- internal state ----------------------------------------------------

    /** Unexpired voice rooms of unblocked hosts, described and labelled. */
    fun voiceRoomsNearby(): List<VoiceRoomInfo> {
        // Rooms are labelled against each other and against partner names, so two rooms with the
        // same name can be told apart.
        val now = clock.nowMillis()
        val described = voiceRooms.all()
            .filter { it.host !in blocked && now < it.expiresAt }
            .map { describeRoom(it) }
        return described.zip(RoomLabel.all(described, partnerNames())) { room, label -> room.with(label) }
    }

    /** The nearby voice room [roomId] of [host], or null if it is not listed. */
    fun voiceRoom(host: NodeId, roomId: ByteArray): VoiceRoomInfo? =
        voiceRoomsNearby().firstOrNull { it.host == host && it.roomId.contentEquals(roomId) }

    /** The label a room named [name] would get among the other nearby rooms. */
    fun voiceRoomLabel(host: NodeId, roomId: ByteArray, name: String): RoomLabel.Label {
        // Labels the room as if it were new: every other nearby room, apart from this host and
        // room id, competes for the name.
        val otherNames = voiceRoomsNearby()
            .filterNot { it.host == host && it.roomId.contentEquals(roomId) }
            .map { it.payload.name }
        return RoomLabel.of(name, partners.partnerOf(host, clock.nowMillis()), otherNames, partnerNames())
    }

    /** Set the participant count of an own room; false if the room is not ours. */
    fun setVoiceRoomParticipants(roomId: ByteArray, count: Int?): Boolean {
        // Updates only the requested payload, so the change goes out with the next re-announce.
        // The count is clamped to 0..MAX_PARTICIPANTS, and null clears it.
        val key = roomId.toHex()
        val room = ownRooms[key] ?: return false
        ownRooms[key] = OwnRoom(
            room.payload,
            room.requested.copy(participants = count?.coerceIn(0, VoiceRoomPayload.MAX_PARTICIPANTS)),
            room.announcedAt,
            room.key,
            room.withPartnerCert,
            room.hotspotInNearby,
        )
        return true
    }

    /**
     * Fills in current trust, the known card name unless that card is hidden, and the partner.
     */
    private fun describeRoom(r: VoiceRoomInfo): VoiceRoomInfo {
        val trust = trusted(r.host)
        val known = knownProfiles[r.host]?.takeUnless { it.hidden }
        return r.with(
            trust = trust,
            cardName = known?.displayName,
            partner = partners.partnerOf(r.host, clock.nowMillis()),
        )
    }

    private fun onVoiceRoom(
        packet: Packet,
        payload: VoiceRoomPayload,
        trust: SenderTrust,
        cardName: String?,
        partner: PartnerCert?,
    ) {
        // Labels against the nearby list as it stands when the event is built.
        fun labelled(room: VoiceRoomInfo): VoiceRoomInfo {
            val described = room.with(trust, cardName, partner)
            return described.with(RoomLabel.of(described, voiceRoomsNearby(), partnerNames()))
        }
        // Contacts are passed as a predicate so the board can tell them apart; each resulting
        // change becomes one event.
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

    /**
     * Reports expired rooms as gone. Each hosted room is re-announced once
     * VOICE_ROOM_MIN_REANNOUNCE_MS has passed, recomposed from the requested payload with the
     * current name and certificate. If the recomposed payload does not fit, the last one is
     * reused.
     */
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
        ownRooms.values.toList().forEach { room ->
            if (now - room.announcedAt >= VOICE_ROOM_MIN_REANNOUNCE_MS) {
                val payload = composeRoom(room.requested, room.withPartnerCert, room.hotspotInNearby)
                    .let { if (it.fits) it else room.payload }
                announceRoom(payload, room.requested, room.withPartnerCert, room.hotspotInNearby)
            }
        }
    }

    /** The hex room id of a voice-room packet, or null if the packet is not one. */
    private fun roomIdOf(packet: Packet): String? =
        (runCatching { PayloadCodec.decode(packet) }.getOrNull() as? VoiceRoomPayload)?.roomId?.toHex()

    /**
     * Null for ids without an outgoing record, which covers quiet sends and records already
     * forgotten.
     */
    fun messageStatus(id: PacketId): MessageStatus? = outgoing[id]?.status

    fun directPeers(): List<DirectPeer> = peers.directPeers()

    fun routes(): List<RouteRecord> = peers.allRoutes()

    fun reachableNodes(): Set<NodeId> = peers.reachableIds()

    fun knownProfile(id: NodeId): ProfileCard? = knownProfiles[id]

    fun knownProfiles(): List<ProfileCard> = knownProfiles.values.toList()

    /** Learn a profile card from outside the mesh; false if it does not verify. */
    fun importProfile(card: ProfileCard): Boolean {
        // A verified card is learned privately, so it is not passed on; any certificate it carries
        // is learned too.
        if (!crypto.verifyProfile(card)) return false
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

    /**
     * True if a packet with this id from any sender is stored.
     */
    fun hasStored(id: PacketId): Boolean = storedById.containsKey(id)

    internal fun storedPackets(): List<StoredPacket> = stored.values.toList()

    /**
     * Counts handshaking links as well as active ones.
     */
    fun linkCount(): Int = links.size

    /**
     * Snapshot of the mesh network view: direct peers plus indirect [RouteRecord]s,
     * with display name and status resolution and last-seen.
     */
    fun networkView(): NetworkView {
        fun card(id: NodeId): ProfileCard? = knownProfiles[id]
        // Direct peers take their name from the known card unless it is hidden, and otherwise from
        // the hello name unless that is the hidden marker.
        val direct = peers.directPeers().map { p ->
            val k = card(p.nodeId)
            NetworkNode(
                nodeId = p.nodeId,
                displayName = k?.displayName?.takeUnless { k.hidden }
                    ?: p.displayName.takeUnless { n -> n == ProfileCard.HIDDEN_NAME },
                hops = 1,
                via = null,
                lastSeen = p.lastSeen,
                capabilities = p.capabilities,
                viaInternet = internetOnly(p.nodeId),
                status = k?.status,
                hidden = k?.hidden ?: (p.displayName == ProfileCard.HIDDEN_NAME),
            )
        }
        val indirect = peers.allRoutes().map { r ->
            val k = card(r.destination)
            NetworkNode(
                nodeId = r.destination,
                displayName = if (k != null && !k.hidden) k.displayName else null,
                hops = r.hops,
                via = r.via,
                lastSeen = r.lastSeen,
                viaInternet = internetOnly(r.via),
                status = k?.status,
                hidden = k?.hidden == true,
            )
        }
        // Sorted by hop count, then by name. Unnamed nodes sort as "~", which places them after
        // names made of ordinary letters and digits.
        val sorted = (direct + indirect).sortedWith(compareBy({ it.hops }, { it.displayName ?: "~" }))
        return NetworkView(
            self = nodeId,
            selfName = profileCard.displayName,
            nodes = sorted,
            queuedMessages = pendingOwnMessages().size,
        )
    }

    /** Transport links currently tracked. */
    fun links(): List<LinkInfo> = links.values.map {
        // queued is the number of frames waiting in the scheduler, not a byte count.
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
        // For each active link of an accepted transport that has been quiet for quietMs with no
        // probe pending, sends a ping, records the nonce for RTT and sets a deadline that
        // housekeeping enforces. An exception mid-loop counts as an internal error; links probed
        // before it stay probed.
        val now = clock.nowMillis()
        var probed = 0
        try {
            for (link in links.values.toList()) {
                if (link.state != LinkState.ACTIVE) continue
                if (!kinds(link.transport)) continue
                // A non-null probeDeadline means a probe is outstanding; housekeeping clears it
                // once anything arrives after probeSentAt.
                if (link.probeDeadline != null || now - link.lastRx < quietMs) continue
                val nonce = randomLong()
                link.pingNonce = nonce
                link.pingSentAt = now
                link.probeSentAt = now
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
        // A link id that is already known is ignored, so a repeated up event neither resets the
        // link nor sends a second hello.
        if (links.containsKey(linkId)) return
        val link = Link(linkId, transport, quality, clock.nowMillis(), addressGroup)
        links[linkId] = link
        log(MeshEvent.Log.Level.DEBUG, "link up $linkId ($transport)")
        // Opens the handshake with our challenge and no echo; the peer's hello answers it.
        sendHello(link, null)
    }

    /** Outcome of admitting a flood packet. */
    private enum class FloodAdmission { ADMITTED, REFUSED, NEW_AUTHOR_BUDGET }

    /** A frame queued for a link; [storedId] is set when it carries a stored packet. */
    private class Outgoing(val bytes: ByteArray, val storedId: PacketKey?, val ownMessage: Boolean)

    // ------------------------------------------------------------------ links

    /** A link came down. Undo whatever it was carrying. */
    fun onLinkDown(linkId: String) {
        /**
         * Unwinds a dead link: it takes back the link's queued and in-flight frames and unmarks
         * packets the peer may not have received. It then updates the peer table and route
         * bookkeeping, and pushes the affected packets elsewhere. Unknown ids are ignored.
         */
        val link = links.remove(linkId) ?: return
        // A removed link no longer counts as a full advertiser.
        if (link.lastRoutes.isFull()) fullAdvertisers--

        // Frames queued on the dead link are released for other links.
        val stranded = link.queue.clear().toMutableList()
        // A send handed to the socket but never reported back is just as stuck.
        val unreported = inFlight.filter { it.value.linkId == linkId }
        /**
         * Sends still in flight are removed from inFlight here, so a late completion for one of
         * them is ignored.
         */
        unreported.forEach { (sendId, flight) ->
            inFlight.remove(sendId)
            stranded.add(flight.frame)
        }
        val toPush = LinkedHashSet<PacketKey>()
        for (frame in stranded) {
            // Control frames carry no stored key and are discarded. Data frames are unmarked for
            // the peer and queued to be pushed again.
            val storedId = frame.storedId ?: continue
            undoForward(frame, link.peer)
            routePushed.remove(storedId)
            toPush.add(storedId)
        }

        val peer = link.peer
        if (peer != null && link.state == LinkState.ACTIVE) {
            // Unless another active link reaches the same peer, packets sent to it
            // over this link shortly before its last receive count as not forwarded.
            val sameNeighbourAlive = links.values.any { it.peer == peer && it.state == LinkState.ACTIVE }
            // Transmissions within UNCONFIRMED_MARGIN_MS before the last receive count as
            // unconfirmed. With lastRx at 100,000 and a 10,000 ms margin, anything noted at 90,000
            // or later is unmarked, and earlier ones stay forwarded.
            if (!sameNeighbourAlive) {
                val windowOpen = link.lastRx - UNCONFIRMED_MARGIN_MS
                for ((key, notedAt) in link.transmitted) {
                    if (notedAt < windowOpen) continue
                    val frame = stored[key] ?: continue
                    if (peer !in frame.forwardedTo) continue
                    stored[key] = frame.copy(forwardedTo = frame.forwardedTo - peer)
                    routePushed.remove(key)
                    toPush.add(key)
                }
            }
        }
        if (peer != null && link.state == LinkState.ACTIVE) {
            val stillActive = links.values.filter { it.peer == peer && it.state == LinkState.ACTIVE }
            // The peer table decides whether the peer is gone entirely, given the transports of
            // its remaining active links.
            val lostEntirely = peers.removeLink(peer, linkId, stillActive.map { it.transport }.toSet())
            if (lostEntirely) {
                emit(MeshEvent.PeerDisconnected(peer))
                log(MeshEvent.Log.Level.INFO, "peer ${peer.short()} gone")
                // Whatever was pushed to the lost peer is pushed again elsewhere.
                val orphaned = routePushed.filterValues { it == peer }.keys.toList()
                orphaned.forEach {
                    routePushed.remove(it)
                    toPush.add(it)
                }
            }
            topologyDirty = true
        }

        // Without an Internet relay left, fall back.
        if (link.isInternet() && Capability.INTERNET_RELAY in link.capabilities && !relayConnected()) {
            fallBackAll()
        }
        /**
         * Each affected packet is looked up again, since it may have been removed meanwhile.
         */
        toPush.forEach { storedId -> stored[storedId]?.let { pushToNeighbours(it) } }
        // Moved work now has somewhere to go.
        if (toPush.isNotEmpty()) offerToIdleLinks()
        /**
         * Route changes caused by the lost link go out before returning.
         */
        flushTopology()
    }

    /** The transport finished a send started on [linkId]. */
    fun onSendComplete(linkId: String, sendId: Long, success: Boolean) {
        // A completion for an unknown send id, or one from another link, is ignored. This also
        // covers sends already taken back by onLinkDown.
        val flight = inFlight[sendId]
        if (flight == null || flight.linkId != linkId) return
        inFlight.remove(sendId)
        val link = links[linkId]
        if (link != null) {
            link.inFlight = (link.inFlight - 1).coerceAtLeast(0)
        }
        // A successful send of an own message moves its status to IN_MESH. A failure unmarks the
        // peer and the route push so the packet can go out again.
        if (success) {
            stats.packetsSent += 1L
            stats.bytesSent += flight.frame.bytes.size
            if (flight.frame.ownMessage) {
                flight.frame.storedId?.let { advanceStatus(it.id, MessageStatus.IN_MESH) }
            }
        } else {
            stats.sendFailures += 1L
            undoForward(flight.frame, link?.peer)
            flight.frame.storedId?.let { routePushed.remove(it) }
        }
        // Pumps the next frames. A backlogged link is offered work again once queued data falls to
        // half of maxQueuedBytes: with 64 KiB, at 32 KiB.
        if (link != null) {
            pump(link)
            // Once the backlog has drained to half the limit, offer the link work again.
            if (link.backlogged && link.queuedDataBytes <= config.maxQueuedBytes / 2) {
                link.backlogged = false
                pushForLink(link, true)
                sendInventory(link)
            }
        }
    }

    // ------------------------------------------------------------------ receive

    fun onReceive(linkId: String, bytes: ByteArray) {
        // Frames from an unknown link are counted and dropped. Any exception from processing is
        // caught and counted as an internal error.
        val link = links[linkId]
        if (link == null) {
            drop(DropReason.UNKNOWN_LINK, "from unknown link $linkId")
            return
        }
        try {
            receive(link, bytes)
        } catch (e: Exception) {
            internalError("packet on $linkId", e)
        }
    }

    /**
     * Steps, in order: rate limit, decode, request matching, validation, duplicate and replay
     * checks, signature, payload decode, then link-local, routed or flood handling. Each rejection
     * is counted with its reason and ends processing of that frame.
     */
    private fun receive(link: Link, bytes: ByteArray) {
        val id = link.id
        val now = clock.nowMillis()
        stats.packetsReceived += 1L
        stats.bytesReceived += bytes.size
        val withinBudget = link.bucket.tryAcquire()
        // An over-budget packet may still pass if it answers one of our requests.
        val mayBeRequested = link.requested.isNotEmpty() && link.badRequested < MAX_BAD_REQUESTED
        // Over budget with no request outstanding, or with MAX_BAD_REQUESTED (16) bad answers
        // already, the frame is dropped undecoded; noteMissed may still record it for a later
        // request.
        if (!withinBudget && !mayBeRequested) {
            noteMissed(link, null, bytes)
            drop(DropReason.RATE_LIMITED, "link $id")
            return
        }
        val packet = try {
            Packet.decode(bytes)
        } catch (e: ProtocolException) {
            // A malformed frame that was over budget is counted as rate limited rather than
            // malformed.
            drop(if (!withinBudget) DropReason.RATE_LIMITED else DropReason.MALFORMED, e.message ?: "")
            return
        }
        // Link-local frames are never requested. A match consumes the request entry even if the
        // packet is rejected later.
        val requested = packet.type.scope != PacketScope.LINK_LOCAL && link.takeRequested(packet)
        // Over budget, a requested packet passes only while the link's separate request bucket has
        // tokens.
        val answersRequest = !withinBudget && requested && link.requestedBucket.tryAcquire()
        if (!withinBudget && !answersRequest) {
            noteMissed(link, packet, null)
            drop(DropReason.RATE_LIMITED, "link $id")
            return
        }
        val error: ProtocolError? = PacketValidator.check(packet, now, nodeId)
        if (error != null) {
            // Every invalid answer to a request is counted. At MAX_BAD_REQUESTED the over-budget
            // exception closes for this link.
            if (answersRequest) link.badRequested = link.badRequested + 1
            drop(DropReason.INVALID, "$error $packet")
            return
        }
        val key = packet.key
        if (packet.type.scope != PacketScope.LINK_LOCAL) {
            // A duplicate still lets a verified relay arrival refresh internetHeard, and lets
            // onDuplicate update forwarding state, before it is dropped.
            if (seen.contains(key.id, key.sender)) {
                if (link.isRelay() && packet.destination == nodeId && crypto.verifyPacket(packet)) {
                    noteInternetArrival(link, packet)
                }
                onDuplicate(link, packet, key)
                drop(DropReason.DUPLICATE, null)
                return
            }
            // Only packets this node delivers itself are checked for replay.
            if (deliverable(packet) && seen.isReplay(packet.packetId, packet.expiresAt)) {
                drop(DropReason.REPLAY, packet.toString())
                return
            }
        }
        if (!crypto.verifyPacket(packet)) {
            if (answersRequest) link.badRequested = link.badRequested + 1
            drop(DropReason.BAD_SIGNATURE, packet.toString())
            return
        }
        // Liveness and the peer's last-seen time advance only after the signature checks out, so
        // frames with bad signatures do not keep a link alive.
        link.lastRx = now
        link.peer?.let { peers.touch(it, now) }
        val payload = try {
            PayloadCodec.decode(packet)
        } catch (e: ProtocolException) {
            if (answersRequest) link.badRequested = link.badRequested + 1
            drop(DropReason.MALFORMED, e.message ?: "")
            return
        }
        if (packet.type.scope == PacketScope.LINK_LOCAL) {
            handleLinkLocal(link, packet, payload)
        } else {
            if (link.state != LinkState.ACTIVE) {
                drop(DropReason.LINK_NOT_READY, packet.toString())
                return
            }
            // Internet links never bring floods in, and only a bridge accepts routed packets meant
            // for other nodes.
            if (link.isInternet()) {
                if (packet.type.scope == PacketScope.FLOOD) {
                    drop(DropReason.RELAY_DISABLED, "flood over internet")
                    return
                }
                if (!internetBridge && packet.destination != nodeId) {
                    drop(DropReason.RELAY_DISABLED, "not a bridge")
                    return
                }
            }
            // Routed packets are marked seen before handling, so a copy looping back is dropped as
            // a duplicate.
            if (packet.type.scope == PacketScope.ROUTED) {
                rememberSeen(key, packet.expiresAt)
                noteHubProof(link, packet, now)
                noteInternetArrival(link, packet)
                handleRouted(link, packet, payload)
            } else {
                // Voice rooms are marked seen even when the feature is off, so further copies are
                // dropped as duplicates.
                if (packet.type == PacketType.VOICE_ROOM && !config.voiceRooms) {
                    rememberSeen(key, packet.expiresAt)
                    drop(DropReason.REJECTED_BY_POLICY, "voice rooms off: $packet")
                    return
                }
                when (admitFlood(packet, payload)) {
                    // Not remembered as seen, so a later copy can still be admitted.
                    FloodAdmission.NEW_AUTHOR_BUDGET -> Unit
                    // A refused flood is marked seen, so copies from other links are not admitted
                    // either.
                    FloodAdmission.REFUSED -> rememberSeen(key, packet.expiresAt)
                    FloodAdmission.ADMITTED -> {
                        rememberSeen(key, packet.expiresAt)
                        handleFlood(link, packet, payload)
                    }
                }
            }
        }
        // Topology changes from any handler go out once per received frame.
        flushTopology()
    }

    // ----------------------------------------------------------- hub proofs

    /**
     * On a relay-mode node, record that [packet]'s sender was heard via [link]'s
     * Internet bridge peer and, when that proof is new or stale, apply the peer's
     * last route table if it lists the sender.
     */
    private fun noteHubProof(link: Link, packet: Packet, now: Long) {
        // Only in relay mode, over an internet link whose peer advertises INTERNET_BRIDGE, for
        // packets the bridge did not author and that were created within HUB_PROOF_FRESH_MS.
        if (!internetRelayMode || !link.isInternet() || Capability.INTERNET_BRIDGE !in link.capabilities) return
        val peer = link.peer ?: return
        if (packet.senderId == peer) return
        // Only recent packets count as proof.
        if (now - packet.createdAt > HUB_PROOF_FRESH_MS) return

        val senderId = packet.senderId
        // Removing and re-inserting keeps the freshest proofs last; the oldest go first past four
        // times maxKnownProfiles.
        val previous = hubProof.remove(senderId)
        hubProof[senderId] = HubProof(peer, now)
        while (hubProof.size > config.maxKnownProfiles * 4) {
            hubProof.remove(hubProof.keys.first())
        }

        // Route infos arriving less than 200 ms apart are held as pending.
        val routes = link.lastRoutes
        // The proof counts as new when the hub changed or the previous proof is older than
        // hubProofTtlMs. Only then is the bridge's last table applied again, now that its entry
        // for this sender passes hubMayRoute.
        val firstContact = previous?.hub != peer || now - previous.at > config.hubProofTtlMs
        if (firstContact && routes != null && routes.entries.any { it.nodeId == senderId }) {
            // Respects the receive gap between tables; a table already waiting as pending is kept.
            if (now - link.lastRouteInfoRx >= ROUTE_INFO_RX_GAP_MS) {
                applyRoutes(link, routes)
            } else if (link.pendingRoutes == null) {
                link.pendingRoutes = routes
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private fun hubMayRoute(hub: NodeId, dest: NodeId, now: Long): Boolean {
        // A trusted hub is always eligible; an unknown one must prove itself first.
        if (hub in config.trustedHubs) return true
        // Unless the hub is trusted, the destination needs a proof from this very hub within
        // hubProofTtlMs.
        val proof = hubProof[dest] ?: return false
        return proof.hub == hub && now - proof.at <= config.hubProofTtlMs
    }

    /** Packets this node delivers itself: every flood, and messages addressed to it. */
    private fun deliverable(packet: Packet): Boolean = packet.type.scope == PacketScope.FLOOD ||
        (packet.type == PacketType.MESSAGE && packet.destination == nodeId)

    /**
     * Handles a packet that was already seen. A duplicate still updates
     * forwarding state and hop counts of stored packets, acknowledges a
     * message for this node again, and is relayed again when it was
     * hop-starved or an unstored flood.
     */
    private fun onDuplicate(link: Link, packet: Packet, key: PacketKey) {
        // Ignored on a link that is not active. A stored entry, an acked message for us, a
        // hop-starved id or an unstored flood are the only reasons to go further; anything else
        // stops here.
        if (link.state != LinkState.ACTIVE) return
        val peer = link.peer ?: return
        val entry = stored[key]
        val isMessageForMe =
            packet.type == PacketType.MESSAGE && packet.destination == nodeId &&
                ackForMessage.containsKey(key)

        // Relayed once a copy arrives with hops left. The full key must match, so another sender
        // reusing the id does not qualify.
        val starvedReplay = entry == null && hopStarved[key.id] == key &&
            packet.hopCount < packet.hopCeiling

        // An unstored flood may be relayed again. The signature check below keeps a malformed copy from using this exception.
        val unstoredFlood = entry == null && unstoredFloods[key.id]?.key == key &&
            !link.isInternet()

        if (entry == null && !isMessageForMe && !starvedReplay && !unstoredFlood) return
        // A stored packet is compared against the stored copy's signature and signing input;
        // otherwise the signature is verified in full.
        val authentic = if (entry != null) sameSigned(entry.packet, packet) else crypto.verifyPacket(packet)
        if (!authentic) {
            return
        }

        // The sending peer clearly holds the packet, so it is marked and not sent back.
        if (entry != null) markForwarded(key, peer)
        if (isMessageForMe) onDuplicateMessageForMe(key)

        // Record a shorter distance copy before the plain duplicate branch discards it. The peer already has the bytes, so this is distance convergence rather than another flood.
        if (entry != null && !entry.own && packet.hopCount < entry.packet.hopCount) {
            // Read again because markForwarded replaced the entry.
            val refreshed = stored[key] ?: return
            improveHops(refreshed, packet.hopCount, peer, link)
        }

        if (starvedReplay) {
            hopStarved.remove(key.id)
            relay(link, packet)
            return
        }
        // retry keeps floodNotStored from sending an emergency flood directly a second time.
        if (unstoredFlood) relay(link, packet, retry = true)
    }

    /**
     * Same signature and same signing input.
     */
    private fun sameSigned(a: Packet, b: Packet): Boolean =
        a.signature.contentEquals(b.signature) && a.signingInput().contentEquals(b.signingInput())

    /** Stores the smaller hop count and, when few hops were left, sends the packet once more to peers it already went to. */
    private fun improveHops(entry: StoredPacket, hopCount: Int, from: NodeId, link: Link) {
        // Improvements are rate-limited per link.
        if (!link.improveBucket.tryAcquire()) return

        // Limited by the link's improve bucket (burst 32, 2 a second). The stored copy takes the
        // smaller hop count and is persisted unless it is a voice room.
        val improved = entry.copy(packet = entry.packet.withHopCount(hopCount))
        stored[entry.key] = improved
        if (improved.packet.type != PacketType.VOICE_ROOM) store.savePacket(improved)

        if (forwardable(improved)) {
            // Resends to earlier recipients only when the old copy had few hops left and the new
            // one still has some. With a ceiling of 8 and an old count of 5, 8 - 6 = 2 is within
            // IMPROVE_REACH; a new count of 2 gives 3 < 8. Each key is resent this way at most
            // once.
            val ceiling = improved.packet.hopCeiling
            val hopsLeft = ceiling - (entry.packet.hopCount + 1)
            if (hopsLeft <= IMPROVE_REACH && hopCount + 1 < ceiling && improvedResent.add(entry.key)) {
                while (improvedResent.size > 4096) improvedResent.remove(improvedResent.first())
                for (id in entry.forwardedTo) {
                    // Skips the peer that sent the shorter copy and the original sender.
                    if (id == from || id == improved.packet.senderId) continue
                    bestLink(id, improved)?.let { transmitStored(it, improved, ignoreForwardedTo = true) }
                }
            }
            // With hops to spare, the packet may now reach peers that were out of range before.
            pushToNeighbours(improved)
            offerToIdleLinks(improved)
        }
    }

    /** Records a packet not yet seen from a peer with extended links, so it can be requested later. */
    private fun noteMissed(link: Link, decoded: Packet?, bytes: ByteArray?) {
        // Only for active links to peers that report their link count, and only up to MAX_MISSED
        // entries. Unseen packets are recorded by id and sender tag for requestMissed.
        if (link.state != LinkState.ACTIVE || !link.peerExtended) return
        if (link.missed.size >= MAX_MISSED) return
        // Callers pass either the decoded packet or its raw bytes.
        val packet = decoded ?: try {
            Packet.decode(bytes!!)
        } catch (e: ProtocolException) {
            return
        }
        if (packet.type.scope == PacketScope.LINK_LOCAL) return
        if (!seen.contains(packet.packetId, packet.senderId)) {
            link.missed[packet.packetId] = packet.senderId.tag()
        }
    }

    // ------------------------------------------------------------- timers

    fun tick() {
        // Any housekeeping failure is caught and counted as an internal error.
        try { housekeeping() }
        catch (e: Exception) { internalError("tick", e) }
    }

    /**
     * Expiry runs first, so eviction counters are current. Then come the seen purge, route expiry,
     * per-link checks, voice rooms, internet-first deadlines and profile spreads, with a single
     * topology flush at the end.
     */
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

        // Iterates a copy because closeLink removes links from the map.
        for (link in links.values.toList()) {
            // A peer that stopped reading: its send queue has run over.
            if (link.queueOverflow) {
                log(MeshEvent.Log.Level.WARN, "send queue overflow ${link.id}: peer not reading")
                closeLink(link)
                continue
            }
            // A link still handshaking after handshakeTimeoutMs is closed.
            if (link.state == LinkState.HANDSHAKING && now - link.openedAt > config.handshakeTimeoutMs) {
                log(MeshEvent.Log.Level.WARN, "handshake timeout ${link.id}")
                closeLink(link)
                continue
            }
            // Any link silent for longer than linkTimeoutMs is closed.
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
            // Skips links that the probe check has just closed.
            if (!links.containsKey(link.id) || link.state != LinkState.ACTIVE) continue

            // At most one keepalive ping per link at a time; the matching pong clears the nonce.
            if (now - link.lastRx > config.pingIntervalMs && link.pingNonce == null) {
                val nonce = randomLong()
                link.pingNonce = nonce
                link.pingSentAt = now
                sendControl(link, PingPayload(nonce, now))
            }
            // Sends a full periodic table after routeInfoIntervalMs, or a deferred update (sent
            // only if changed) once routeInfoMinGapMs has passed.
            if (now - link.lastRouteInfo >= config.routeInfoIntervalMs) {
                sendRouteInfo(link, periodic = true)
            } else if (link.routeInfoDue && now - link.lastRouteInfo >= config.routeInfoMinGapMs) {
                sendRouteInfo(link, periodic = false)
            }
            // Unanswered offers expire after inventoryTimeoutMs so that a new inventory can be
            // sent.
            if (link.offered.isNotEmpty() && now - link.offeredAt > config.inventoryTimeoutMs) {
                link.offered = emptySet(); link.offeredIds = emptySet()
            }
            // Requests past their deadline are forgotten.
            if (link.requested.isNotEmpty()) link.requested.entries.removeAll { it.value <= now }

            // Routes that arrived too soon after the previous ones are applied once 200 ms have passed.
            link.pendingRoutes?.let { pending ->
                if (now - link.lastRouteInfoRx >= ROUTE_INFO_RX_GAP_MS) applyRoutes(link, pending)
            }

            requestMissed(link)
            sendInventory(link)
        }
        voiceRoomHousekeeping(now)
        internetFirstHousekeeping(now)
        spreadPending()

        flushTopology()
    }

    // ---------------------------------------------------------- link-local

    private fun handleLinkLocal(link: Link, packet: Packet, payload: Payload) {
        // Hello is accepted before activation. Every other link-local frame needs an active link
        // and must come from the link's peer.
        if (payload is HelloPayload) {
            handleHello(link, packet, payload)
            return
        }
        if (link.state != LinkState.ACTIVE || link.peer != packet.senderId) {
            drop(DropReason.LINK_NOT_READY, packet.toString())
            return
        }
        when (payload) {
            is RouteInfoPayload -> {
                // A relay takes route tables only from a bridge or a trusted hub.
                if (internetRelayMode && !link.capabilities.contains(Capability.INTERNET_BRIDGE) &&
                    !config.trustedHubs.contains(packet.senderId)
                ) {
                    drop(DropReason.RELAY_DISABLED, "routes from a non-hub")
                    return
                }
                // Tables arriving closer than ROUTE_INFO_RX_GAP_MS apart are parked and applied
                // later; a newer parked table replaces an older one.
                if (clock.nowMillis() - link.lastRouteInfoRx >= ROUTE_INFO_RX_GAP_MS) {
                    applyRoutes(link, payload)
                    return
                }
                link.pendingRoutes = payload
            }
            is PeerInfoPayload -> handlePeerInfo(link, payload)
            is InventoryPayload -> {
                // Picks the offered packets worth requesting. senders and hops run parallel to
                // packetIds and either may be absent.
                val senders = payload.senders
                val now = clock.nowMillis()
                // Indices of offered packets worth requesting.
                val wanted = payload.packetIds.indices.filter { i ->
                    val id = payload.packetIds[i]
                    val sender = senders?.get(i)
                    val hop = payload.hops?.get(i)
                    // Stored keys matching the offered id and, when given, its sender tag.
                    val matching = (storedById[id] ?: emptyList())
                        .filter { sender == null || it.sender.tag() == sender }
                    val flood = unstoredFloods[id]
                    // A flood we could not store is requested again over a non-internet link once
                    // UNSTORED_FLOOD_RETRY_MS has passed since the last try and the store has
                    // room.
                    if (matching.isEmpty() && !link.isInternet() && flood != null &&
                        (sender == null || flood.key.sender.tag() == sender) &&
                        now - flood.triedAt >= UNSTORED_FLOOD_RETRY_MS && storeHasRoom()
                    ) {
                        true
                    } else if (hop != null && sender != null && matching.isEmpty() && seen.containsTag(id, sender)) {
                        // A hop-starved packet is requested again when the offer carries fewer
                        // than 8 hops.
                        val starved = hopStarved[id]?.sender
                        starved != null && starved.tag() == sender && hop < 8
                    } else if (hop != null && matching.isNotEmpty()) {
                        // A stored copy is requested again only if the offer's hop count is lower
                        // than ours and our copy is not our own packet.
                        matching.any { key ->
                            stored[key]?.let { !it.own && it.packet.hopCount > hop } == true
                        }
                    } else if (sender == null) {
                        // Without tags, the id must be both unseen and unstored.
                        !seen.containsId(id) && matching.isEmpty()
                    } else {
                        !seen.containsTag(id, sender) && matching.isEmpty()
                    }
                }
                // The request is sent even when empty. Its offer sequence tells the peer that the
                // rest of the offer is already held.
                val ids = wanted.map { payload.packetIds[it] }
                val tags = if (senders != null) wanted.map { senders[it] } else null
                expectRequested(link, ids, tags)
                sendControl(link, RequestPayload(ids, tags, payload.offer))
            }
            is RequestPayload -> handleRequest(link, payload)
            is PingPayload -> sendControl(link, PongPayload(payload.nonce, payload.sentAt))
            is PushRegisterPayload -> onPushRegister(link, packet, payload)
            is PongPayload -> {
                // A pong counts only when it echoes our outstanding nonce; RTT is measured from
                // when that ping was sent.
                val pingNonce = link.pingNonce
                if (pingNonce != null && payload.nonce == pingNonce) {
                    link.rttMs = clock.nowMillis() - link.pingSentAt
                    link.pingNonce = null
                }
            }
            else -> drop(DropReason.INVALID, "unexpected ${packet.type}")
        }
    }

    /**
     * Applies a peer's route table. It clears any parked table, records the receive time and
     * updates the full-advertiser count. In relay mode it keeps only entries that pass
     * hubMayRoute. It then asks the peer for cards of destinations we do not know.
     */
    private fun applyRoutes(link: Link, payload: RouteInfoPayload) {
        link.pendingRoutes = null
        val peer = link.peer
        if (peer == null || link.state != LinkState.ACTIVE) return
        val now = clock.nowMillis()
        link.lastRouteInfoRx = now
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
        // A hello must carry a card signed with the packet's sender key; otherwise the link is
        // closed.
        val card = hello.profile
        if (!card.signingKey.contentEquals(packet.senderKey) || !crypto.verifyProfile(card)) {
            drop(DropReason.BAD_HELLO, "profile does not match sender")
            closeLink(link); return
        }
        val node = packet.senderId
        // Once a node has claimed the link, a hello from a different identity, or from ourselves,
        // closes it.
        val known = link.peer ?: link.candidate
        if (node == nodeId || (known != null && known != node)) {
            drop(DropReason.BAD_HELLO, "self link or identity change on ${link.id}")
            closeLink(link); return
        }
        // This node speaks protocol version 1 only.
        val version = minOf(hello.maxVersion, 1)
        // Only protocol version 1 is spoken. A peer offering 2..3 negotiates 1, which is below its
        // minimum of 2, so the link closes.
        if (version < maxOf(hello.minVersion, 1)) {
            drop(DropReason.VERSION_MISMATCH, "peer ${hello.minVersion}..${hello.maxVersion}")
            closeLink(link); return
        }
        // The echo must match the challenge we sent, compared in constant time.
        hello.echo?.let {
            if (!constantTimeEquals(it, link.challenge)) {
                drop(DropReason.BAD_HELLO, "wrong challenge echo")
                closeLink(link); return
            }
        }

        // Peer details are taken from every valid hello, including those before activation.
        link.candidate = node
        link.peerCard = card
        link.capabilities = hello.capabilities
        link.version = version
        link.peerActiveLinks = hello.activeLinks
        link.peerExtended = hello.activeLinks != null
        // The card has been verified against the sender, so it may be learned here.
        if (learnProfile(card)) spreadUpdate(card.nodeId, from = link)
        learnPartner(card.partnerCert, card.signingKey)

        // Handshake: both sides send their challenge. On the peer's first hello we answer once,
        // echoing its challenge, and we activate on receiving an echo of ours.
        if (!link.echoSent) sendHello(link, echo = hello.challenge) // answer their challenge
        if (hello.echo != null && link.state == LinkState.HANDSHAKING) activate(link, card)
    }

    /**
     * Completes a handshake. It resolves duplicate same-transport links, applies the link budget
     * and records the direct peer. It then sends routes, cards, pending packets, an inventory and
     * any push registration.
     */
    private fun activate(link: Link, card: ProfileCard) {
        val peer = link.candidate ?: return
        val now = clock.nowMillis()
        // For transports in ONE_LINK_PER_PEER, a second link to the same peer is resolved against
        // the existing one.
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
        // Only the first active link to a peer counts against the budget. With maxLinks 8 and
        // linkReserve 2, and 8 links established, a peer reporting 1 active link is admitted if no
        // reserve admission happened in the last 30 s. At 10 established it is refused.
        val siblings = links.values.filter { (it.peer == peer && it.state == LinkState.ACTIVE) || it === link }
        val established = links.values.count { it.state == LinkState.ACTIVE }
        if (siblings.size == 1 && established >= config.maxLinks) {
            // Over the budget, a peer with fewer than two active links may take a reserve
            // slot, at most one admission every 30 seconds.
            val justifies = (link.peerActiveLinks ?: Int.MAX_VALUE) < NEEDY_LINKS
            val reserveSlotFree = established < config.maxLinks + config.linkReserve &&
                now - lastReserveAdmission >= RESERVE_GAP_MS
            if (!(justifies && reserveSlotFree)) {
                log(MeshEvent.Log.Level.INFO, "link budget (${config.maxLinks}) reached, closing ${link.id}")
                closeLink(link)
                return
            }
            lastReserveAdmission = now
        }
        link.peer = peer
        link.state = LinkState.ACTIVE
        link.lastRx = now

        // Merges this link into the direct peer record, keeping the first connection time.
        val already = peers.direct(peer)
        peers.upsertDirect(
            DirectPeer(
                nodeId = peer,
                displayName = card.displayName,
                links = (already?.links ?: emptySet()) + link.id,
                transports = (already?.transports ?: emptySet()) + link.transport,
                capabilities = link.capabilities,
                protocolVersion = link.version,
                connectedAt = already?.connectedAt ?: now,
                lastSeen = now,
            ),
        )
        if (already == null) {
            // While we are hidden, a newly connected friend is sent a presence message carrying
            // our real card.
            if (hiddenFromStrangers && peer in friends) knownProfiles[peer]?.let { sendPresence(it.keys) }
            emit(MeshEvent.PeerConnected(peer, card, link.transport))
            log(MeshEvent.Log.Level.INFO, "peer ${peer.short()} '${card.displayName}' connected via ${link.transport}")
        }
        topologyDirty = true
        sendRouteInfo(link, periodic = true)
        // Passes on the cards of other direct peers that may be shared over this link. A relay
        // sends none.
        sendCards(link, if (internetRelayMode) {
            emptyList()
        } else {
            peers.directPeers()
                .filter { it.nodeId != peer && (internetBridge || (!link.isInternet() && !internetOnly(it.nodeId))) }
                .mapNotNull { passOn(it.nodeId) }
                .take(PeerInfoPayload.MAX_PROFILES)
        })
        // routesVia is false here: stored packets for destinations routed through the new peer are
        // not collected yet.
        pushForLink(link, routesVia = false)
        sendInventory(link)
        pushRegistration?.let { if (link.offersPush(it.provider)) sendControl(link, it) }
    }

    /**
     * Pushes over a link what is stored for its peer (and, with [routesVia], for the
     * destinations routed via it), the stored SOS floods and, towards an internet relay,
     * every routed packet.
     */
    private fun pushForLink(link: Link, routesVia: Boolean) {
        // Collects candidate keys and pushes each one. pushToNeighbours and transmitStored still
        // filter by forwardedTo, link rules and queue space.
        val peer = link.peer ?: return
        val entries = LinkedHashSet<PacketKey>()
        storedByDest[peer]?.let(entries::addAll)
        if (routesVia) peers.destinationsVia(peer).forEach { target -> storedByDest[target]?.let(entries::addAll) }
        floodKeys[PacketType.SOS]?.let(entries::addAll)
        if (!internetRelayMode && link.isInternet() && Capability.INTERNET_RELAY in link.capabilities) {
            stored.values.forEach { if (it.packet.type.scope == PacketScope.ROUTED) entries.add(it.key) }
        }
        entries.forEach { stored[it]?.let(::pushToNeighbours) }
    }

    /**
     * Batches cards into PeerInfo messages holding at most room bytes (the payload limit less
     * PEER_INFO_OVERHEAD) and at most MAX_PROFILES cards, counting CARD_OVERHEAD per card.
     */
    private fun sendCards(link: Link, cards: List<ProfileCard>) {
        val room = Protocol.policy(PacketType.PEER_INFO).maxPayload - PEER_INFO_OVERHEAD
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
            val bytes = card.encode().size + CARD_OVERHEAD
            // A card larger than the room left still goes, in a batch of its own.
            if (batch.isNotEmpty() &&
                (size + bytes > room || batch.size >= PeerInfoPayload.MAX_PROFILES)
            ) flush()
            batch += card
            size += bytes
        }
        flush()
    }

    /** Learns the verified profiles of a peer-info message and answers the ones it asks for. */
    private fun handlePeerInfo(link: Link, info: PeerInfoPayload) {
        // Cards that do not verify are skipped. Verified ones are learned publicly, along with any
        // certificate they carry.
        info.profiles.forEach { card ->
            if (!crypto.verifyProfile(card)) return@forEach
            // Only a newly learned profile is spread further.
            if (learnProfile(card)) spreadUpdate(card.nodeId, from = link)
            learnPartner(card.partnerCert, card.signingKey)
        }
        // A relay learns cards but does not answer requests for them.
        if (internetRelayMode) return
        sendCards(link, info.wanted.mapNotNull(::passOn).take(PeerInfoPayload.MAX_PROFILES))
    }

    /**
     * Asks the peer for profiles we do not know. A node already asked is asked again
     * only after 10 seconds, doubled per earlier attempt up to five times.
     */
    private fun requestUnknownProfiles(link: Link, candidates: List<NodeId>) {
        // Backoff per node is 10,000 ms shifted left by the attempt count, capped at five shifts.
        // Attempt 0 waits 10 s, attempt 2 waits 40 s, and from attempt 5 on, 320 s.
        val now = clock.nowMillis()
        fun askAgain(id: NodeId): Boolean {
            if (id == nodeId || id in knownProfiles) return false
            val earlier = profileRequests[id] ?: return true
            return now - earlier.at >= PROFILE_REQUEST_INTERVAL_MS shl minOf(earlier.attempts, 5)
        }
        val wanted = candidates.filter(::askAgain).take(PeerInfoPayload.MAX_PROFILES)
        if (wanted.isEmpty()) return
        wanted.forEach {
            // A first request records attempt 0.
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

    /**
     * Records what we asked for, with deadlines, so that receive can let the answers past the rate
     * limit. At most 256 outstanding requests per link.
     */
    private fun expectRequested(link: Link, ids: List<PacketId>, senders: List<Long>?) {
        val now = clock.nowMillis()
        link.requested.entries.removeAll { it.value <= now }
        ids.forEachIndexed { i, id ->
            if (link.requested.size < 256) {
                // The sender tag, when given, tells packets with the same id apart.
                link.requested[RequestedKey(id, senders?.get(i))] = now + config.inventoryTimeoutMs
            }
        }
    }

    /**
     * Serves a request. When it answers our current offer, offered packets it did not ask for are
     * marked as forwarded to the peer. Each requested packet is then sent if it is unexpired,
     * forwardable and allowed on the link.
     */
    private fun handleRequest(link: Link, request: RequestPayload) {
        val peer = link.peer ?: return
        // Whether this request answers the link's current offers: by its offer sequence,
        // or, without one, by naming only offered ids.
        val mine = when (val answers = request.answers) {
            // Sequence 0 marks an unsolicited request (missed or retried packets) and never
            // settles an offer.
            null -> link.offered.isNotEmpty() && request.packetIds.all { it in link.offeredIds }
            0 -> false
            link.offerSeq -> link.offered.isNotEmpty()
            else -> false
        }
        if (mine) {
            val requestedIds = request.packetIds.toHashSet()
            link.offered.forEach { if (it.id !in requestedIds) markForwarded(it, peer) }
            link.offered = emptySet()
            link.offeredIds = emptySet()
        }
        val now = clock.nowMillis()
        request.packetIds.forEachIndexed { i, id ->
            // Without senders, every stored packet with the id matches.
            val wantedSender = request.senders?.get(i)
            // Every stored packet with the id matches, unless a sender tag narrows it.
            storedById[id].orEmpty().toList().forEach { key ->
                if (wantedSender != null && key.sender.tag() != wantedSender) return@forEach
                val entry = stored[key] ?: return@forEach
                if (entry.packet.isExpired(now) || !forwardable(entry) ||
                    !allowedOn(link, entry)) {
                    return@forEach
                }
                // A peer asking again for a packet already marked as sent gets one resend per key
                // on this link, for up to MAX_RESENDS_PER_LINK keys.
                if (peer !in entry.forwardedTo) {
                    transmitStored(link, entry); return@forEach
                }
                // Already marked as sent to this peer: resend once per link, for at most
                // 1024 keys.
                if (link.resent.size < MAX_RESENDS_PER_LINK && link.resent.add(key)) {
                    transmitStored(link, entry, ignoreForwardedTo = true)
                }
            }
        }
        // Once the offer is settled, a new inventory follows.
        if (link.offered.isEmpty()) sendInventory(link)
    }

    /** Once the store has room again, asks the neighbours anew for floods it could not hold. */
    private fun retryUnstoredFloods(now: Long) {
        // Drops expired entries. Only when the store has room does it ask every extended
        // non-internet peer for up to 256 due floods, with sequence 0.
        if (unstoredFloods.isEmpty()) return
        unstoredFloods.values.removeAll { now >= it.expiresAt }
        if (!storeHasRoom()) return
        val due = unstoredFloods.values
            .filter { now - it.triedAt >= UNSTORED_FLOOD_RETRY_MS }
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

    /**
     * Takes up to 256 recorded misses per call. Each entry is removed whether or not it is still
     * unseen, and only unseen ones are requested.
     */
    private fun requestMissed(link: Link) {
        if (link.missed.isEmpty()) return
        val ids = ArrayList<Pair<PacketId, Long>>()
        val it = link.missed.entries.iterator()
        while (it.hasNext() && ids.size < 256) {
            val entry = it.next()
            val id = entry.key
            val tag = entry.value
            it.remove()
            if (!seen.containsTag(id, tag)) ids.add(id to tag)
        }
        if (ids.isEmpty()) return
        val chosen = ids.map { it.first }
        val tags = ids.map { it.second }
        expectRequested(link, chosen, tags)
        sendControl(link, RequestPayload(chosen, tags, 0))
    }

    /**
     * For us, acks and messages are handled and other types are only logged. For others, an ack
     * first clears matching relayed copies, then the packet is relayed.
     */
    private fun handleRouted(link: Link, packet: Packet, payload: Payload) {
        if (packet.destination == nodeId) {
            when (payload) {
                is AckPayload -> onAckForMe(packet, payload)
                is MessagePayload -> onMessageForMe(packet, payload)
                else -> log(MeshEvent.Log.Level.DEBUG, "${packet.type} for me not handled in this version")
            }
        } else {
            if (payload is AckPayload) applyAntiPacket(packet, payload)
            relay(link, packet)
        }
    }

    /**
     * Learns any certificate first. The flood is shown unless its author is blocked, and it is
     * relayed either way.
     */
    private fun handleFlood(link: Link, packet: Packet, payload: Payload) {
        val origin = packet.senderId
        val broadcast = payload as? BroadcastPayload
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
            seen.protect(packet.packetId, origin, isContact(origin))
        }
        relay(link, packet)
    }

    /**
     * Per-author admission for SOS, broadcast and voice room floods: new
     * authors share a budget per type, and every author has its own rate limit.
     */
    private fun admitFlood(packet: Packet, payload: Payload): FloodAdmission {
        // Only SOS, broadcast and voice room floods are limited; other flood types pass.
        val type = packet.type
        if (type != PacketType.SOS && type != PacketType.BROADCAST && type != PacketType.VOICE_ROOM) {
            return FloodAdmission.ADMITTED
        }
        val key = packet.senderId to type
        val sos = payload as? SosPayload
        val cancelsNamedEarlier = sos?.cancels != null
        val author = floodAuthors[key]
        // Older than the newest admitted one, or equally old without being a cancellation.
        val superseded = author != null && (
            packet.createdAt < author.newestCreatedAt ||
                (packet.createdAt == author.newestCreatedAt && !cancelsNamedEarlier)
        )
        // An SOS that is older than the author's newest, or equally old without cancelling, is
        // refused. With the newest at 5,000, a packet at 4,000, or at 5,000 without cancels, is
        // refused; one at 5,000 with cancels passes.
        if (type == PacketType.SOS && superseded) {
            drop(DropReason.QUOTA, "superseded SOS from ${packet.senderId.short()}")
            return FloodAdmission.REFUSED
        }
        // Consume a NEW author's budget BEFORE creating their bucket.
        if (author == null) {
            // Friends and contacts skip the shared budget. A refused new author gets no bucket, so
            // its next packet counts as new again.
            if (packet.senderId !in friends &&
                !trusted(packet.senderId).isContact &&
                !newFloodAuthors.getValue(type).tryAcquire()
            ) {
                drop(DropReason.QUOTA, "too many new ${type} authors")
                return FloodAdmission.NEW_AUTHOR_BUDGET
            }
        }
        // A new author gets a bucket with the burst size, refilled at one token per interval:
        // 60,000 ms gives 1/60 of a token a second.
        val (burst, intervalMs) = when (type) {
            PacketType.SOS -> config.sosPerAuthorBurst to config.sosPerAuthorIntervalMs
            PacketType.BROADCAST -> config.broadcastPerAuthorBurst to config.broadcastPerAuthorIntervalMs
            else -> config.voiceRoomPerAuthorBurst to config.voiceRoomPerAuthorIntervalMs
        }
        val authorEntry = author ?: FloodAuthor(
            TokenBucket(burst, 1000.0 / intervalMs, clock), Long.MIN_VALUE,
        )
        // Moves the author to the end; past maxKnownProfiles, the least recently admitted author
        // is evicted.
        floodAuthors.remove(key)
        floodAuthors[key] = authorEntry
        while (floodAuthors.size > config.maxKnownProfiles) {
            floodAuthors.remove(floodAuthors.keys.first())
        }
        // A cancellation is not held back by the author's rate limit.
        if (!cancelsNamedEarlier && !authorEntry.bucket.tryAcquire()) {
            // A refusal leaves the author entry in place and does not advance newestCreatedAt.
            drop(DropReason.QUOTA, "$type rate of ${packet.senderId.short()}")
            return FloodAdmission.REFUSED
        }
        // Only SOS tracks a newest creation time for supersession.
        if (type == PacketType.SOS) authorEntry.newestCreatedAt = packet.createdAt
        return FloodAdmission.ADMITTED
    }

    /**
     * Makes room for a flood packet: newer packets of the same kind from the
     * same author replace older ones, and a full flood class gives up one victim.
     */
    private fun makeFloodRoom(packet: Packet) {
        // Runs before makeRoomFor for relayed floods.
        val ids = floodKeys[packet.type]
        // Removing the author's older SOS first opens room for the newer one
        // instead of bouncing it at the cap.
        if (packet.type == PacketType.SOS && ids != null) {
            // Only the same author's older SOS is removed, and our own SOS are exempt. A key whose
            // entry is missing counts as newest and stays.
            val older = ids.filter {
                it.sender == packet.senderId &&
                    it.sender != nodeId &&
                    (stored[it]?.packet?.createdAt ?: Long.MAX_VALUE) < packet.createdAt
            }
            for (key in older) removeStored(key)
        }
        // A room is also replaced by the same author's newer packet for that room.
        if (packet.type == PacketType.VOICE_ROOM && ids != null) {
            // Voice room payloads are decoded to compare room ids; if the packet cannot be
            // decoded, nothing is replaced.
            val roomId = roomIdOf(packet)
            if (roomId != null) {
                val candidates = ids.filter { it.sender == packet.senderId && it.sender != nodeId }
                val older = candidates.filter { key ->
                    val held = stored[key]?.packet
                    held != null && held.createdAt < packet.createdAt && roomIdOf(held) == roomId
                }
                for (key in older) removeStored(key)
            }
        }
        // A flood type at or over its share evicts one victim, unless a voice room author is
        // already at its per-author limit.
        val share = floodShare(packet.type)
        // A share of 0 means the type has no cap of its own. At most one victim is evicted per
        // call, so the class can stay full when nothing was evicted. A voice-room author already
        // at the per-author limit evicts nothing.
        if (share > 0 && (floodCounts[packet.type] ?: 0) >= share &&
            !(packet.type == PacketType.VOICE_ROOM && (originCounts[packet.senderId to packet.type] ?: 0) >= MAX_STORED_ROOMS_PER_HOST)
        ) {
            val victim = floodVictim(packet.type)
            if (victim != null) {
                removeStored(victim)
                stats.evicted += 1
            }
        }
    }

    /**
     * Cap on relayed floods per type; 0 means the type has no cap of its own.
     */
    private fun floodShare(type: PacketType): Int = when (type) {
        PacketType.SOS -> config.maxStoredSos
        PacketType.BROADCAST -> config.maxStoredBroadcasts
        PacketType.VOICE_ROOM -> config.maxStoredVoiceRooms
        else -> 0
    }

    /** Picks a packet of the source holding the most floods of this type, preferring strangers'. */
    private fun floodVictim(type: PacketType): PacketKey? {
        // Finds the source holding the most floods of the type; on a tie, the source met first in
        // map iteration wins.
        var worst: String? = null
        var largest = 0
        for ((source, per) in bySource) {
            val count = per[type]?.size ?: 0
            if (count > largest) {
                largest = count
                worst = source
            }
        }
        val source = worst ?: return null
        val candidates = bySource[source]?.get(type) ?: return null
        // The source's oldest packet from a non-friend, non-contact sender, else its oldest
        // packet.
        return candidates.firstOrNull { !trusted(it.sender).isContact && it.sender !in friends }
            ?: candidates.firstOrNull()
    }

    // ---- Relay ------------------------------------------------------------

    private fun relay(link: Link, packet: Packet, retry: Boolean = false) {
        // Checks in order: hops, the relay switch, an id clash with our own packets, the file
        // relay switch, the per-origin quota, flood room, the voice room quota, then store room. A
        // packet that passes is stored and pushed.
        if (packet.hopCount >= packet.hopCeiling) {
            // Out of hops: remember only the packet's key, without storing it.
            hopStarved.remove(packet.packetId)
            hopStarved[packet.packetId] = packet.key
            while (hopStarved.size > MAX_HOP_STARVED) hopStarved.remove(hopStarved.keys.first())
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
                // Refuses a packet from another sender that reuses the id of one of our own stored
                // packets.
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
        // Counts only relayed stored packets with the same sender and type.
        if ((originCounts[packet.senderId to packet.type] ?: 0) >= config.perOriginQuota) {
            drop(DropReason.QUOTA, "${packet.senderId.short()} ${packet.type}")
            return
        }
        // Source label: the link's address group, else its peer, else its id; used for fair
        // eviction.
        val source = link.source()
        // forwardedTo starts with the sending peer, so the packet is not sent back.
        val entry = StoredPacket(
            packet = packet,
            receivedAt = clock.nowMillis(),
            own = false,
            forwardedTo = setOfNotNull(link.peer),
            source = source,
        )
        // Flood classes make their own room before the general store does.
        if (packet.type.scope == PacketScope.FLOOD) makeFloodRoom(packet)
        // At most four stored voice rooms per author.
        if (packet.type == PacketType.VOICE_ROOM &&
            (originCounts[packet.senderId to packet.type] ?: 0) >= MAX_STORED_ROOMS_PER_HOST
        ) {
            drop(DropReason.QUOTA, "rooms of ${packet.senderId.short()}")
            return
        }
        // Only relayed packets reach this check. A flood turned away is remembered for retry.
        if (!makeRoomFor(entry)) {
            if (packet.type.scope == PacketScope.FLOOD) floodNotStored(entry, retry)
            drop(DropReason.STORE_FULL, null)
            return
        }
        // Once stored, a flood is no longer waiting for a retry.
        if (packet.type.scope == PacketScope.FLOOD) unstoredFloods.remove(packet.packetId)
        putStored(entry, persist = true, source = source)
        stats.packetsStored++
        // Tell the hook whether a link towards the destination is known; its failures are ignored.
        val hook = onRelayStored
        // The hook is told whether an active link to the destination exists; its exceptions are
        // swallowed.
        if (hook != null && packet.type.scope == PacketScope.ROUTED) {
            runCatching { hook(packet, bestLink(packet.destination) != null) }
        }
        pushToNeighbours(entry)
        offerToIdleLinks(entry)
    }

    /**
     * Records the flood for a later retry. On first arrival, an emergency flood is also sent
     * directly to peers whose queues have space, without being stored.
     */
    private fun floodNotStored(entry: StoredPacket, retry: Boolean) {
        val packet = entry.packet
        unstoredFloods.remove(packet.packetId) // refresh position on retry
        unstoredFloods[packet.packetId] =
            UnstoredFlood(packet.key, packet.expiresAt, clock.nowMillis())
        while (unstoredFloods.size > MAX_UNSTORED_FLOODS) {
            unstoredFloods.remove(unstoredFloods.keys.first())
        }
        if (!retry && packet.priority == PacketPriority.EMERGENCY && forwardable(entry)) {
            val relay = packet.withHopCount(packet.hopCount + 1).encode()
            for (peer in peers.directPeers()) {
                if (peer.nodeId == packet.senderId ||
                    peer.nodeId in entry.forwardedTo) continue
                val link = bestLink(peer.nodeId, entry) ?: continue
                // A link with an empty queue always takes the frame; otherwise the frame must fit
                // under maxQueuedBytes.
                val busy = link.queuedDataBytes > 0 &&
                    link.queuedDataBytes + relay.size > config.maxQueuedBytes
                if (busy) continue
                stats.packetsRelayed++
                enqueue(link, Outgoing(relay, entry.key, false), packet.type.queueRank)
            }
        }
    }

    /**
     * Applies the access policy, decrypts and learns the sender's card and certificate. It then
     * handles control kinds or delivers the message, and answers every accepted message with an
     * ACK.
     */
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
        // A stranger gets through only while an invite token is live and the stranger budget
        // allows it; the budget is spent before decryption.
        if (!allowed && (!invites.hasLiveTokens(clock.nowMillis()) || !strangerVerifyBudget.tryAcquire())) {
            drop(DropReason.REJECTED_BY_POLICY, source.short())
            return
        }
        // A message that fails to decrypt is dropped without an ack.
        val content = crypto.openMessage(identity, packet, message)
        if (content == null) {
            drop(DropReason.DECRYPT_FAILED, packet.toString())
            return
        }
        // A stranger's message passes only as a VERIFY.
        if (!allowed && content.kind != ChatContentKind.VERIFY) {
            drop(DropReason.REJECTED_BY_POLICY, source.short())
            return
        }
        // The card must be signed for the sender's own node id
        val senderCard = content.senderCard
        // The attached card is learned privately, and only when it verifies and belongs to the
        // sender.
        var card: ProfileCard? = null
        if (senderCard != null) {
            val decoded = runCatching { ProfileCard.decode(senderCard) }.getOrNull()
            if (decoded != null && decoded.nodeId == source && crypto.verifyProfile(decoded)) {
                learnProfile(decoded, true)
                learnPartner(decoded.partnerCert, decoded.signingKey)
                card = decoded
            }
        }
        learnPartner(content.partnerCert, packet.senderKey)
        // Every accepted message updates lastHeard and emits PresenceChanged.
        heardFrom(source)
        if (content.kind.isControl) {
            when (content.kind) {
                ChatContentKind.VERIFY -> onVerify(packet, content, card)
                ChatContentKind.VERIFY_ACK -> onVerifyAck(packet, content)
                ChatContentKind.PROFILE_PRIVATE -> onPrivateProfile(packet, content)
                else -> log(MeshEvent.Log.Level.DEBUG, "presence from ${source.short()}")
            }
            // Presence messages are not protected in the seen cache.
            if (content.kind != ChatContentKind.PRESENCE) {
                seen.protect(packet.packetId, source, isContact(source))
            }
        } else {
            stats.messagesDelivered++
            if (config.durableInbox) keepInInbox(packet)
            // The inbox copy is written before the event, so redeliverInbox can emit it again
            // until confirmDelivered settles it.
            emit(MeshEvent.MessageReceived(packet.packetId, source, packet.senderKey,
                content, packet.createdAt, packet.hopCount, trusted(source),
                partners.partnerOf(source, clock.nowMillis())))
            log(MeshEvent.Log.Level.INFO,
                "message ${packet.packetId} from ${source.short()} after ${packet.hopCount} hop(s)")
            seen.protect(packet.packetId, source, isContact(source))
        }
        // Control kinds are acked too. The ack id is remembered so that a repeated message
        // re-spreads the ack instead of being handled again.
        val ack = buildPacket(PacketType.ACK, source,
            AckPayload(PacketType.ACK, packet.packetId, clock.nowMillis()))
        ackForMessage[packet.key] = ack.packetId
        while (ackForMessage.size > config.seenCapacity) {
            ackForMessage.remove(ackForMessage.keys.first())
        }
        originate(ack)
    }

    /**
     * Accepts an invite token once. A spent token from the same node gets a rate-limited re-ack. A
     * live issued token verifies the node. Anything else is rejected, and a verify without a
     * usable card is rejected first.
     */
    private fun onVerify(packet: Packet, content: ChatContent, card: ProfileCard?) {
        val source = packet.senderId
        val raw = content.inviteToken ?: return
        val token = InviteToken(raw)
        if (card == null) {
            stats.verificationsRejected++
            log(MeshEvent.Log.Level.DEBUG, "verify without a card from ${source.short()}")
            return
        }
        val now = clock.nowMillis()
        invites.prune(now)
        val hex = token.hex()
        // A spent token presented by a different node is rejected without a reply.
        val spent = invites.spent[hex]
        if (spent != null) {
            if (spent.node != source) {
                stats.verificationsRejected++
                return
            }
            // Repeated verify with our spent token: re-send the ack, at most every 30 s
            val last = reAckAt[source]
            if (last == null || now - last >= RE_ACK_GAP_MS) {
                reAckAt.remove(source)
                reAckAt[source] = now
                while (reAckAt.size > 64) {
                    reAckAt.remove(reAckAt.keys.first())
                }
                sendQuiet(card.keys,
                    ChatContent(ChatContentKind.VERIFY_ACK, inviteToken = token.bytes), VERIFY_ACK_LIFETIME_SEC)
            }
            return
        }
        val issued = invites.issued[hex]
        // The token must have been issued no more than 600,000 ms ago, and not in the future.
        if (issued != null && now - issued.issuedAt in 0L..600_000L) {
            // The token moves from issued to spent, so it cannot verify a second node.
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
                ChatContent(ChatContentKind.VERIFY_ACK, inviteToken = token.bytes), VERIFY_ACK_LIFETIME_SEC)
            // Our full name follows automatically when one is set.
            if (fullName != null) shareFullName(card.keys)
            return
        }
        stats.verificationsRejected++
        log(MeshEvent.Log.Level.DEBUG, "verify with an unknown or expired token from ${source.short()}")
    }

    /**
     * Confirms our pending verification when its owner acks the token inside the accepted window
     * after sentAt, then retires our stored verify packet. Repeated or mismatched acks are only
     * logged.
     */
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
            presenceOut.remove(pending.verifyId)
            removeStored(PacketKey(pending.verifyId, nodeId))
            log(MeshEvent.Log.Level.INFO, "verification confirmed by ${source.short()}")
            val card = knownProfiles[source]
            emit(MeshEvent.VerifyAcknowledged(source, card, now))
            if (fullName != null && card != null) shareFullName(card.keys)
            return
        }
        log(MeshEvent.Log.Level.DEBUG, "unexpected or repeated verify ack from ${source.short()}")
    }

    /**
     * Only senders verified in person may send a full name, and names with an older or equal
     * createdAt are ignored.
     */
    private fun onPrivateProfile(packet: Packet, content: ChatContent) {
        val source = packet.senderId
        if (!isVerifiedInPerson(source)) {
            drop(DropReason.REJECTED_BY_POLICY, "full name from unverified ${source.short()}")
            return
        }
        // Ignore names older than the newest one already taken from this sender
        val last = fullNameAt[source]
        if (last != null && packet.createdAt <= last) return
        fullNameAt.remove(source)
        fullNameAt[source] = packet.createdAt
        while (fullNameAt.size > config.maxKnownProfiles) {
            fullNameAt.remove(fullNameAt.keys.first())
        }
        emit(MeshEvent.FullNameReceived(source, ProfileText.fullName(content.fullName), packet.createdAt))
    }

    /**
     * Saves the record, then evicts the oldest entries past config.maxInbox from both memory and
     * the store.
     */
    private fun keepInInbox(packet: Packet) {
        val record = InboxRecord(packet, clock.nowMillis())
        store.saveInbox(record)
        inbox[packet.key] = record
        while (inbox.size > config.maxInbox) {
            val key = inbox.keys.first()
            inbox.remove(key)
            store.deleteInbox(key.id, key.sender)
        }
    }

    /**
     * Acks for quiet sends are matched first. They must come from the intended node, and they only
     * clear our stored copy.
     */
    private fun onAckForMe(packet: Packet, ack: AckPayload) {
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
        // An ack for a message we did not send to this node counts as unsolicited.
        val record = outgoing[ack.ackedPacketId]
        if (record == null || record.destination != packet.senderId) {
            drop(DropReason.UNSOLICITED_ACK, packet.toString()); return
        }
        stats.acksReceived++
        heardFrom(packet.senderId)
        removeStored(PacketKey(ack.ackedPacketId, nodeId)) // own message resolved
        // A READ_ACK moves the status to READ and a plain ACK to DELIVERED; advanceStatus ignores
        // backward moves.
        advanceStatus(
            ack.ackedPacketId,
            if (packet.type == PacketType.READ_ACK) MessageStatus.READ
            else MessageStatus.DELIVERED
        )
    }

    /** Drops relayed copies of the acknowledged message that this ack settles. */
    private fun applyAntiPacket(ackPacket: Packet, ack: AckPayload) {
        // Removes relayed copies of the acknowledged message whose destination sent the ack and
        // whose sender is the ack's destination. Own copies stay.
        val suppressed = storedById[ack.ackedPacketId].orEmpty().toList()
        for (key in suppressed) {
            val entry = stored[key] ?: continue
            if (entry.own) continue // own packets are kept
            if (entry.packet.destination != ackPacket.senderId) continue
            if (entry.packet.senderId != ackPacket.destination) continue
            removeStored(key)
            log(MeshEvent.Log.Level.DEBUG, "anti-packet removed $key")
        }
    }

    // ---- origination and queueing ----

    private fun originate(packet: Packet) {
        // Marked seen first, so copies of our own packet that come back are dropped as duplicates.
        rememberSeen(packet.key, packet.expiresAt)
        val entry = StoredPacket(packet, clock.nowMillis(), own = true, forwardedTo = emptySet())
        // The result is ignored: own packets are stored even when no room can be made.
        makeRoomFor(entry)
        putStored(entry, true, null)
        // keep at most config.maxOwnAcks of our own acks
        while (ownAcks.size > config.maxOwnAcks) removeStored(ownAcks.first())
        pushToNeighbours(entry)
        offerToIdleLinks(entry)
        // Only direct messages move to QUEUED; advanceStatus ignores ids without an outgoing
        // record.
        if (packet.type == PacketType.MESSAGE) advanceStatus(packet.packetId, MessageStatus.QUEUED)
    }

    /** Whether this node may relay the packet in its current custody. */
    private fun forwardable(entry: StoredPacket): Boolean =
        entry.own || entry.packet.hopCount < entry.packet.hopCeiling

    /**
     * Emergency packets go to every direct peer except the sender. Routed ones go straight to a
     * direct destination, otherwise once along the best route, otherwise once toward a relay.
     */
    private fun pushToNeighbours(entry: StoredPacket) {
        if (!forwardable(entry)) return
        val packet = entry.packet
        val key = entry.key
        if (packet.priority == PacketPriority.EMERGENCY) {
            for (peer in peers.directPeers()) {
                // Read again for each peer because transmitStored replaces the entry with one
                // whose forwardedTo is updated.
                val fresh = currentStored(key) ?: return
                if (peer.nodeId != packet.senderId && peer.nodeId !in fresh.forwardedTo) {
                    bestLink(peer.nodeId, fresh)?.let { transmitStored(it, fresh) }
                }
            }
            return
        }
        // Non-emergency floods spread only through inventories.
        if (packet.type.scope != PacketScope.ROUTED) return
        val current = currentStored(key) ?: return
        // Relay-only packets never take a mesh path.
        if (key in relayOnly) {
            // Relay-only packets wait until a relay link exists.
            val relay = relayLink(current) ?: return
            val relayPeer = relay.peer ?: return
            if (relayPeer !in current.forwardedTo) transmitStored(relay, current)
            return
        }
        // An own packet taken by the internet-first path skips the mesh paths below.
        if (pushInternetFirst(current)) return
        // Direct destinations are served over the best allowed link.
        if (peers.isDirect(packet.destination)) {
            if (packet.destination !in current.forwardedTo) {
                bestLink(packet.destination, current)
                    ?.let { transmitStored(it, current) }
            }
            return
        }
        // Routed next hop: each packet is pushed along a route only once.
        if (key in routePushed) return
        // With no route known, the packet is pushed once toward a relay.
        val viaId = peers.bestRoute(packet.destination)?.via ?: run {
            // No route known yet: single push toward the connected relay.
            val relay = relayLink(current) ?: return
            val peerId = relay.peer ?: return
            if (peerId == packet.senderId || peerId in current.forwardedTo) return
            if (transmitStored(relay, current)) routePushed[key] = peerId
            return
        }
        if (viaId == packet.senderId || viaId in current.forwardedTo) return
        // No relay fallback here: the next hop is known.
        val viaLink = bestLink(viaId, current) ?: return
        // The push is recorded only when the frame was actually queued.
        if (transmitStored(viaLink, current)) routePushed[key] = viaId
    }

    /** Looks the packet up again in the store. */
    private fun currentStored(key: PacketKey): StoredPacket? = stored[key]

    /**
     * Internet-first: an own packet with an internet route goes to the relay first and is
     * held for the fallback window. Returns true once the packet is owned by the internet attempt.
     */
    private fun pushInternetFirst(e: StoredPacket): Boolean {
        // Sends an own packet to the relay and holds it for internetWindow. Returns false, leaving
        // the packet to the mesh, when there is no relay, when the relay is the destination, or
        // when nothing could be queued and no window is running.
        val p = e.packet
        if (!e.own || e.key in internetFellBack || !internetRoute(p.destination)) return false
        val via = relayLink(e) ?: return false
        val peerId = via.peer ?: return false
        if (peerId == p.destination) return false // direct is best already
        val alreadySealed = e.key in internetFirstAt
        if (peerId !in e.forwardedTo && !transmitStored(via, e) && !alreadySealed) return false
        // The deadline is set only on the first attempt.
        if (!alreadySealed) {
            internetFirstAt[e.key] = clock.nowMillis() + internetWindow(p)
        }
        val cur = currentStored(e.key) ?: return true
        // A directly connected destination also gets the packet over a local link.
        if (peers.isDirect(p.destination) && p.destination !in cur.forwardedTo) {
            localLink(p.destination, cur)?.let { transmitStored(it, cur) }
        }
        // While the internet attempt owns the packet, the mesh waits, apart from a direct local
        // link to the destination.
        return true
    }

    /**
     * Acks are held for at least ackEpidemicDelayMs; everything else for internetFallbackMs.
     */
    private fun internetWindow(p: Packet): Long =
        if (p.type == PacketType.ACK || p.type == PacketType.READ_ACK) {
            maxOf(config.internetFallbackMs, config.ackEpidemicDelayMs)
        } else {
            config.internetFallbackMs
        }

    /**
     * While a packet is held for the internet, it is not offered on local links
     * except to its destination.
     */
    private fun heldForInternet(entry: StoredPacket, link: Link, peer: NodeId): Boolean =
        !link.isInternet() && peer != entry.packet.destination && entry.key in internetFirstAt

    /**
     * Releases one held packet. It is marked as fallen back so the relay is not tried again, then
     * pushed and offered through the mesh.
     */
    private fun fallBackToMesh(key: PacketKey) {
        internetFirstAt.remove(key)
        val cur = currentStored(key) ?: return
        internetFellBack += key // fallBackAll() must not resubmit to the relay
        pushToNeighbours(cur)
        offerToIdleLinks(cur)
    }

    /** Every internet-first packet goes to the mesh now. */
    private fun fallBackAll() {
        // Used when the mode is turned off or when no relay is left.
        if (internetFirstAt.isEmpty()) return
        log(MeshEvent.Log.Level.DEBUG, "internet first: ${internetFirstAt.size} packet(s) back to the mesh")
        for (key in internetFirstAt.keys.toList()) fallBackToMesh(key)
    }

    /**
     * Without a relay, everything falls back; otherwise only packets whose deadline has passed.
     */
    private fun internetFirstHousekeeping(now: Long) {
        if (internetFirstAt.isEmpty()) return
        if (!relayConnected()) {
            fallBackAll()
            return
        }
        val due = internetFirstAt.entries.filter { now >= it.value }.map { it.key }
        for (key in due) fallBackToMesh(key)
    }

    /**
     * The best-quality non-internet link to the peer that may carry the entry.
     */
    private fun localLink(peer: NodeId, entry: StoredPacket): Link? =
        links.values.filter {
            it.peer == peer && it.state == LinkState.ACTIVE &&
                !it.isInternet() && allowedOn(it, entry)
        }.maxByOrNull { it.quality }

    // ── transmitting ───────────────────────────────────────────────────────────

    /** @return true if the frame was queued (caller may record routing marks). */
    private fun transmitStored(
        link: Link,
        entry: StoredPacket,
        ignoreForwardedTo: Boolean = false,
    ): Boolean {
        // Queues a stored packet for the link's peer. Returns false when there is no peer, when
        // the packet was already forwarded to it (unless ignoreForwardedTo), or when the queue
        // would exceed maxQueuedBytes; the last case marks the link backlogged.
        val peer = link.peer ?: return false
        // forwardedTo is per peer.
        if (!ignoreForwardedTo && peer in entry.forwardedTo) return false
        val size = entry.packet.encodedSize
        // An empty queue always accepts, so a single large packet can still go.
        if (link.queuedDataBytes > 0 && link.queuedDataBytes + size > config.maxQueuedBytes) {
            link.backlogged = true
            return false
        }
        // Marked before queueing; send failures and link loss undo the mark.
        markForwarded(entry.key, peer)
        // LRU touch: while a packet still circulates it must not age out of the
        // dedupe memory just because it entered first.
        link.transmitted.remove(entry.key)
        // Records the send time, which onLinkDown uses to unmark recent sends.
        link.transmitted[entry.key] = clock.nowMillis()
        // `transmitted` is insertion-ordered: the first entry is the oldest.
        while (link.transmitted.size > MAX_TRANSMITTED_PER_LINK) link.transmitted.remove(link.transmitted.keys.first())
        // Relayed copies go out with one more hop; own packets keep their count.
        val wire = if (entry.own) entry.packet else entry.packet.withHopCount(entry.packet.hopCount + 1)
        if (!entry.own) stats.packetsRelayed++
        val ownMessage = entry.own && entry.packet.type == PacketType.MESSAGE
        // An own message being queued moves to FORWARDING.
        if (ownMessage) advanceStatus(entry.packet.packetId, MessageStatus.FORWARDING)
        enqueue(link, Outgoing(wire.encode(), entry.key, ownMessage), entry.packet.type.queueRank)
        return true
    }

    // ── inventory ──────────────────────────────────────────────────────────────

    private fun offerToIdleLinks(entry: StoredPacket? = null) {
        // Sends an inventory to each active link without an open offer. With an entry given, it
        // does so only where that entry could be offered.
        val now = clock.nowMillis()
        activeLinks().forEach { link ->
            if (link.offered.isEmpty()) {
                if (entry == null) sendInventory(link)
                else if (offerable(entry, link, link.peer ?: return@forEach, now)) {
                    sendInventory(link)
                }
            }
        }
    }

    /**
     * An entry is offerable when it is forwardable, not already sent to the peer, not from the
     * peer, and unexpired. It must also pass the file relay setting (own packets and ranks below 4
     * always pass), be past its epidemic delay, be allowed on the link, and not be held for the
     * internet.
     */
    private fun offerable(entry: StoredPacket, link: Link, peerId: NodeId, now: Long): Boolean =
        forwardable(entry) &&
            peerId !in entry.forwardedTo &&
            entry.packet.senderId != peerId &&
            !entry.packet.isExpired(now) &&
            (config.fileRelayEnabled || entry.own || entry.packet.type.queueRank < 4) &&
            epidemicAllowed(entry, now) &&
            allowedOn(link, entry) &&
            !heldForInternet(entry, link, peerId)

    /**
     * At most one open offer per link, and none while queued data is over half of maxQueuedBytes.
     */
    private fun sendInventory(link: Link) {
        val peerId = link.peer ?: return
        if (link.state != LinkState.ACTIVE || link.offered.isNotEmpty()) return
        if (link.queuedDataBytes > config.maxQueuedBytes / 2) return
        val now = clock.nowMillis()

        // A relay offers only packets for the peer, or routed through it.
        val candidates = if (!internetRelayMode) stored.values
        else {
            val keys = LinkedHashSet<PacketKey>()
            storedByDest[peerId]?.let(keys::addAll)
            for (destination in peers.destinationsVia(peerId)) {
                storedByDest[destination]?.let(keys::addAll)
            }
            keys.mapNotNull(stored::get)
        }
        // Sorted by ascending queue rank and, within a rank, newest first; at most 256 are
        // offered.
        val fresh = candidates.filter { entry ->
            offerable(entry, link, peerId, now)
        }.sortedWith(compareBy({ it.packet.type.queueRank }, { -it.packet.createdAt }))
            .take(256)
        if (fresh.isNotEmpty()) {
            // The sequence wraps to 1, never 0, because requests use 0 for unsolicited asks.
            link.offerSeq = if (link.offerSeq >= Int.MAX_VALUE - 1) 1 else link.offerSeq + 1
            link.offered = fresh.mapTo(LinkedHashSet()) { it.key }
            link.offeredIds = fresh.mapTo(HashSet()) { it.packet.packetId }
            link.offeredAt = now
            sendControl(link, InventoryPayload(
                fresh.map { it.packet.packetId },
                fresh.map { it.packet.senderId.tag() },
                link.offerSeq,
                // Hop count as the receiver will see it, capped to one byte.
                fresh.map { entry ->
                    val actualHops = entry.packet.hopCount + if (entry.own) 0 else 1
                    actualHops.coerceAtMost(255)
                },
            ))
        }
    }

    // ── epidemic ───────────────────────────────────────────────────────────────

    /**
     * Packets with a known route flood after a short delay; ACKs sooner when boosted.
     * Unrouted packets spread freely for the first spray hops; beyond that they only
     * widen, with a delay doubling per hop, while full advertisers are around.
     */
    private fun epidemicAllowed(entry: StoredPacket, now: Long): Boolean {
        // Only routed packets are limited; floods always pass. Unrouted widening doubles the delay
        // per hop past the spray hops: with spray at 2 and 5,000 ms, hop 2 waits 5 s, hop 3 waits
        // 10 s and hop 4 waits 20 s.
        val p = entry.packet
        if (p.type.scope != PacketScope.ROUTED) return true
        if (peers.isDirect(p.destination) || peers.bestRoute(p.destination) != null) {
            return if (p.type == PacketType.ACK || p.type == PacketType.READ_ACK) {
                epidemicBoost.contains(entry.key) || now - entry.receivedAt >= config.ackEpidemicDelayMs
            } else {
                now - entry.receivedAt >= config.epidemicDelayMs
            }
        }
        // Own packets, and those still within the spray hops, spread at once.
        if (entry.own || p.hopCount < config.unroutedSprayHops) return true
        if (p.hopCount >= config.unroutedMaxHops || fullAdvertisers <= 0) return false
        val wideningDelay = config.unroutedWideningDelayMs shl
            (p.hopCount - config.unroutedSprayHops).coerceIn(0, 16)
        return now - entry.receivedAt >= wideningDelay
    }

    // ── routing ────────────────────────────────────────────────────────────────

    private fun routesChanged(destinations: Set<NodeId>) {
        // For each changed destination, drops push marks whose route no longer exists and pushes
        // that destination's stored packets again.
        for (dest in destinations) {
            val keys = storedByDest[dest] ?: continue
            for (key in keys.toList()) {
                stats.routeRechecks++
                routePushed[key]?.let { if (!peers.hasRoute(dest, it)) routePushed -= key }
                currentStored(key)?.let(::pushToNeighbours)
            }
        }
    }

    // ---- Frames ----------------------------------------------------------------

    /**
     * A message for this node that was already acknowledged arrived again. Its ACK,
     * rebuilt if it is no longer stored, is spread once more.
     */
    private fun onDuplicateMessageForMe(message: PacketKey) {
        // If the ack is no longer stored, it is rebuilt with a new id and originated.
        val ackId = ackForMessage[message] ?: return
        val entry = stored[PacketKey(ackId, nodeId)] ?: run {
            val ack = buildPacket(
                PacketType.ACK, message.sender,
                AckPayload(PacketType.ACK, message.id, clock.nowMillis()),
            )
            ackForMessage[message] = ack.packetId
            originate(ack)
            stored[ack.key] ?: return
        }
        // Each ack is boosted at most once.
        if (entry.key in epidemicBoost) return
        // Within the fallback window, an ACK already handed to a relay link is left alone.
        if (clock.nowMillis() - entry.receivedAt < config.internetFallbackMs &&
            links.values.any { it.isRelay() && it.peer in entry.forwardedTo }
        ) return
        // The boost lets epidemicAllowed offer the ack without its delay.
        epidemicBoost.add(entry.key)
        log(MeshEvent.Log.Level.DEBUG, "message ${message.id} seen again, re-spreading its ACK")
        pushToNeighbours(entry)
        offerToIdleLinks(entry)
    }

    // ---- Safety nets ----------------------------------------------------------

    /**
     * Removes [peer] from the forwarded set of the stored entry the frame was built from.
     */
    private fun undoForward(frame: Outgoing, peer: NodeId?) {
        // Undoes the forwarded mark a queued frame set, if the entry still exists.
        val key = frame.storedId ?: return
        val entry = stored[key] ?: return
        if (peer != null && peer in entry.forwardedTo)
            stored[key] = entry.copy(forwardedTo = entry.forwardedTo - peer)
    }

    /**
     * Entries are replaced with updated copies rather than changed in place.
     */
    private fun markForwarded(key: PacketKey, peer: NodeId) {
        val entry = stored[key] ?: return
        if (peer in entry.forwardedTo) return
        stored[key] = entry.copy(forwardedTo = entry.forwardedTo + peer)
    }

    // ---- Store -----------------------------------------------------------------

    /** [persist] writes the packet to the store as well. */
    private fun putStored(entry: StoredPacket, persist: Boolean, source: String?) {
        // Adds an entry to stored and to every index. A key already stored is left as it is, so
        // counters are never doubled.
        val key = entry.key
        if (key in stored) return
        val packet = entry.packet

        // Where the packet came from. An own packet has none.
        val src = if (entry.own) null
            else source ?: entry.source ?: "origin:${packet.senderId.hex()}"

        // The entry is stored with its resolved source, so persistence and eviction see the same
        // label.
        val recorded = if (entry.source == src) entry else entry.copy(source = src)
        stored[key] = recorded
        storedById.getOrPut(key.id) { ArrayList(1) }.add(key)
        if (packet.type.scope == PacketScope.ROUTED) {
            storedByDest.getOrPut(packet.destination) { LinkedHashSet() }.add(key)
        }
        if (packet.type.scope == PacketScope.FLOOD) {
            floodKeys.getOrPut(packet.type) { LinkedHashSet() }.add(key)
        }
        // Own packets count toward the byte total but not toward the origin, flood or source
        // counters.
        storedBytes += packet.encodedSize

        if (entry.own) {
            if (packet.type == PacketType.ACK || packet.type == PacketType.READ_ACK) {
                ownAcks.add(key)
            }
        } else {
            val count = (originCounts[packet.senderId to packet.type] ?: 0) + 1
            originCounts[packet.senderId to packet.type] = count
            if (packet.type.scope == PacketScope.FLOOD) {
                floodCounts[packet.type] = (floodCounts[packet.type] ?: 0) + 1
            }
            // Per-source bookkeeping used to pick eviction victims.
            sourceOf[key] = src!!
            // Groups by source and type for victim selection.
            bySource.getOrPut(src) { HashMap() }
                .getOrPut(packet.type) { LinkedHashSet() }
                .add(key)
            sourceSize[src] = (sourceSize[src] ?: 0) + 1
        }

        // Voice rooms are never persisted.
        if (persist && packet.type != PacketType.VOICE_ROOM) store.savePacket(recorded)
    }

    /**
     * Removes an entry from stored, every index and marker set, the counters and the store.
     * Unknown keys are ignored.
     */
    private fun removeStored(key: PacketKey) {
        val entry = stored.remove(key) ?: return
        val packet = entry.packet
        storedById[key.id]?.let { keys ->
            keys.remove(key)
            if (keys.isEmpty()) storedById.remove(key.id)
        }
        if (packet.type.scope == PacketScope.ROUTED) {
            storedByDest[packet.destination]?.let { keys ->
                keys.remove(key)
                if (keys.isEmpty()) storedByDest.remove(packet.destination)
            }
        }
        if (packet.type.scope == PacketScope.FLOOD) {
            floodKeys[packet.type]?.let { keys ->
                keys.remove(key)
                if (keys.isEmpty()) floodKeys.remove(packet.type)
            }
        }
        improvedResent.remove(key)
        epidemicBoost.remove(key)
        routePushed.remove(key)
        ownAcks.remove(key)
        internetFirstAt.remove(key)
        internetFellBack.remove(key)
        relayOnly.remove(key)
        storedBytes -= packet.encodedSize

        // Own packets were never counted.
        if (!entry.own) {
            val originKey = packet.senderId to packet.type
            // A missing counter is treated as 1, so it drops to zero and is removed rather than
            // going negative.
            val left = (originCounts[originKey] ?: 1) - 1
            if (left <= 0) originCounts.remove(originKey) else originCounts[originKey] = left
            if (packet.type.scope == PacketScope.FLOOD) {
                val floodLeft = (floodCounts[packet.type] ?: 1) - 1
                if (floodLeft <= 0) floodCounts.remove(packet.type) else floodCounts[packet.type] = floodLeft
            }
            sourceOf.remove(key)?.let { src ->
                bySource[src]?.let { byType ->
                    byType[packet.type]?.let { keys ->
                        keys.remove(key)
                        if (keys.isEmpty()) byType.remove(packet.type)
                    }
                    if (byType.isEmpty()) bySource.remove(src)
                }
                val sourceLeft = (sourceSize[src] ?: 1) - 1
                if (sourceLeft <= 0) sourceSize.remove(src) else sourceSize[src] = sourceLeft
            }
        }
        // The persisted copy is deleted as well.
        store.deletePacket(key.id, key.sender)
    }

    /**
     * Makes room for [incoming] by expiring and then evicting stored packets. Returns
     * whether it fits; an own packet is admitted regardless.
     */
    private fun makeRoomFor(incoming: StoredPacket): Boolean {
        // Fits straight away when there is room. Otherwise it rescans for expired packets, at most
        // once a second, then evicts victims one at a time until the packet fits or no victim is
        // left.
        val need = incoming.packet.encodedSize
        if (!storeFull(need)) return true
        val now = clock.nowMillis()
        if (now - lastExpireAt >= EXPIRE_SCAN_GAP_MS) expireStore(now)
        if (!storeFull(need)) return true
        while (storeFull(need)) {
            val victim = pickVictim(incoming) ?: break
            removeStored(victim)
            stats.evicted++
        }
        // Own packets are admitted regardless, so the store can go over its limits.
        return !storeFull(need) || incoming.own
    }

    /**
     * Full when one more packet would exceed the count limit or need would exceed the byte limit.
     * With maxStorePackets 1000, a store holding 999 still fits; one holding 1000 does not.
     */
    private fun storeFull(need: Int) =
        stored.size + 1 > config.maxStorePackets || storedBytes + need > config.maxStoreBytes

    /**
     * Whether the store can take another packet, with 32 KiB to spare, without
     * making room.
     */
    private fun storeHasRoom() =
        stored.size < config.maxStorePackets && storedBytes + 32 * 1024 <= config.maxStoreBytes

    /**
     * Who the next eviction should take. Source-fair: the source holding the most
     * packets loses first, in [VICTIM_ORDER] among the types [incoming] may displace.
     */
    private fun pickVictim(incoming: StoredPacket): PacketKey? {
        // Own packets are never candidates, since bySource does not hold them. The candidate types
        // depend on scope and on whether the flood type is within its share.
        val type = incoming.packet.type
        val rank = type.queueRank
        val sameScope = type.scope == PacketScope.FLOOD
        val holding = sameScope && (floodCounts[type] ?: 0) < floodShare(type)
        val candidates = when {
            // Not flooded: any type ranked at or after it.
            !sameScope -> VICTIM_ORDER.filter { it.queueRank >= rank }
            // Within its flood share: routed types, or flood types ranked at or after it.
            holding -> VICTIM_ORDER.filter {
                it.scope == PacketScope.ROUTED || (it.scope == PacketScope.FLOOD && it.queueRank >= rank)
            }
            // Past its share: only flood types ranked at or after it.
            else -> VICTIM_ORDER.filter { it.scope == PacketScope.FLOOD && it.queueRank >= rank }
        }
        // Sources are tried largest first; each offers its oldest packet of the first candidate
        // type it holds.
        return sourceSize.entries
            .sortedByDescending { it.value }
            .firstNotNullOfOrNull { (src, _) ->
                val byType = bySource[src] ?: return@firstNotNullOfOrNull null
                candidates.firstNotNullOfOrNull { byType[it]?.firstOrNull() }
            }
    }

    /**
     * Removes expired stored packets, settles expired inbox entries, marks undelivered outgoing
     * records EXPIRED, and forgets records a day after expiry.
     */
    private fun expireStore(now: Long) {
        lastExpireAt = now
        stored.values.filter { it.packet.isExpired(now) }.forEach { removeStored(it.key) }
        if (inbox.isNotEmpty()) {
            inbox.values.filter { it.packet.isExpired(now) }
                // Expired inbox entries are settled as delivered.
                .forEach { confirmDelivered(it.packet.packetId, it.packet.senderId) }
        }
        // Past its lifetime an undelivered message is marked EXPIRED; a day later
        // it is forgotten.
        for (rec in outgoing.values.toList()) {
            if (now >= rec.expiresAt && rec.status < MessageStatus.DELIVERED) {
                advanceStatus(rec.packetId, MessageStatus.EXPIRED)
            }
            // Kept one day after expiresAt.
            if (now >= rec.expiresAt + OUTGOING_RETENTION_MS) {
                // Forgotten in memory and in the store.
                outgoing.remove(rec.packetId)
                store.deleteOutgoing(rec.packetId)
            }
        }
    }

    // ---- Sending ---------------------------------------------------------------

    private fun trackOutgoing(packet: Packet) {
        // Records status CREATED, persists it and reports it.
        val rec = OutgoingRecord(
            packetId = packet.packetId,
            destination = packet.destination,
            type = packet.type,
            status = MessageStatus.CREATED,
            createdAt = packet.createdAt,
            expiresAt = packet.expiresAt,
        )
        outgoing[packet.packetId] = rec
        store.saveOutgoing(rec)
        emit(MeshEvent.MessageStatusChanged(packet.packetId, MessageStatus.CREATED))
    }

    /**
     * Records a message that was never sent as FAILED and reports why.
     */
    private fun failOutgoing(
        id: PacketId, destination: NodeId, expiresAfterSec: Long, result: SendFailure,
    ) {
        // createdAt and expiresAt are derived from the id's timestamp and the clamped lifetime.
        val rec = OutgoingRecord(
            packetId = id,
            destination = destination,
            type = PacketType.MESSAGE,
            status = MessageStatus.FAILED,
            createdAt = id.timestampMillis,
            expiresAt = id.timestampMillis + expiresAfterSec * 1000L,
        )
        outgoing[id] = rec
        store.saveOutgoing(rec)
        emit(MeshEvent.MessageStatusChanged(id, MessageStatus.FAILED, result))
        log(MeshEvent.Log.Level.WARN, "message $id to ${destination.short()} not sent: $result")
    }

    /**
     * Status only moves forward, and never out of EXPIRED or FAILED. QUEUED to FORWARDING is
     * applied; DELIVERED to IN_MESH is ignored.
     */
    private fun advanceStatus(packetId: PacketId, status: MessageStatus) {
        val rec = outgoing[packetId] ?: return
        if (rec.status == MessageStatus.EXPIRED || rec.status == MessageStatus.FAILED) return
        if (status > rec.status) {
            val updated = rec.copy(status = status)
            outgoing[packetId] = updated
            store.saveOutgoing(updated)
            emit(MeshEvent.MessageStatusChanged(packetId, status))
        }
    }

    /** Builds and signs a packet from this node. */
    private fun buildPacket(
        type: PacketType, destination: NodeId, payload: Payload,
        lifetimeSec: Long = Protocol.policy(type).defaultLifetimeSec,
    ): Packet {
        // Each packet gets a new random id and our key as sender, and is signed before it is
        // returned.
        val unsigned = Packet.unsigned(
            type = type,
            packetId = PacketId.generate(clock, random),
            senderKey = signingKey,
            destination = destination,
            payload = payload.encode(),
            lifetimeSec = lifetimeSec,
        )
        return crypto.signPacket(identity, unsigned)
    }

    // ---- outbound plumbing: at most config.sendWindow frames per link are in flight ----

    private fun sendHello(link: Link, echo: ByteArray?) {
        // Records that the peer's challenge was answered, so it is echoed only once.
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
                echo = echo,
                // Capped at the largest value the field carries.
                activeLinks = activeLinks().size.coerceAtMost(0xFFFF),
            ),
        )
    }

    /**
     * Builds the route table for the peer and sends it when the update is periodic or the table
     * changed; it always clears routeInfoDue.
     */
    private fun sendRouteInfo(link: Link, periodic: Boolean) {
        val peer = link.peer ?: return
        val now = clock.nowMillis()
        link.routeInfoDue = false
        val routes =
            when {
                // An internet relay advertises no routes. A bridge advertises all of them; any
                // other node advertises none over an internet link and, elsewhere, leaves out
                // destinations reachable only over the internet.
                internetRelayMode -> emptyList()
                internetBridge -> peers.advertisementFor(peer, now, RouteInfoPayload.MAX_ENTRIES)
                link.isInternet() -> emptyList()
                else -> peers.advertisementFor(peer, now, RouteInfoPayload.MAX_ENTRIES) { dest, id ->
                    internetOnly(id ?: dest)
                }
            }
        // Only destinations and hop counts are compared with the last advertisement.
        val advertised = routes.map { it.nodeId to it.hops }
        // Resend only when the advertisement changed, unless this is the periodic refresh.
        if (periodic || advertised != link.lastAdvertised) {
            link.lastAdvertised = advertised
            link.lastRouteInfo = now
            sendControl(link, RouteInfoPayload(routes))
        }
    }

    /**
     * Control frames are addressed to the peer, or to BROADCAST before a handshake names one.
     */
    private fun sendControl(link: Link, payload: Payload) {
        val packet = buildPacket(payload.type, link.peer ?: NodeId.BROADCAST, payload, Protocol.CONTROL_LIFETIME_SEC)
        // A frame without a stored key counts as a control frame.
        enqueue(link, Outgoing(packet.encode(), null, false), payload.type.queueRank)
    }

    // Control frames share a bounded byte budget per link; once it overflows, further control frames are dropped.
    private fun enqueue(link: Link, frame: Outgoing, rank: Int) {
        // Control and data frames have separate byte budgets. A control frame that would exceed
        // maxQueuedControlBytes sets queueOverflow; from then on every control frame is dropped
        // until housekeeping closes the link.
        val bytes = frame.bytes.size
        if (frame.storedId == null) {
            if (link.queueOverflow || link.queuedControlBytes + bytes > config.maxQueuedControlBytes) {
                link.queueOverflow = true
                return
            }
            link.queuedControlBytes += bytes
        } else {
            // Data frames are only accounted here; transmitStored checks the limit before calling.
            link.queuedDataBytes += bytes
        }
        link.queue.enqueue(frame, rank, clock.nowMillis())
        pump(link)
    }

    /**
     * Sends frames while fewer than sendWindow are in flight and the link is still the one
     * registered under its id.
     */
    private fun pump(link: Link) {
        while (link.inFlight < config.sendWindow && links[link.id] === link) {
            val frame = link.queue.poll(clock.nowMillis()) ?: break
            if (frame.storedId == null) link.queuedControlBytes -= frame.bytes.size
            else link.queuedDataBytes -= frame.bytes.size
            // Each send gets the next number from a counter that starts at a random positive
            // value.
            val sendId = nextSendId++
            inFlight[sendId] = InFlight(link.id, frame)
            link.inFlight++
            try {
                // If the sink throws, the send is undone and pumping stops for this link until the
                // next call.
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

    /**
     * Active links, in insertion order.
     */
    private fun activeLinks(): List<Link> = links.values.filter { it.state == LinkState.ACTIVE }

    /**
     * Asks the transport to close, then unwinds the link at once rather than waiting for a down
     * event.
     */
    private fun closeLink(link: Link) {
        sink.close(link.id)
        onLinkDown(link.id)
    }

    /**
     * Sends route updates to links past routeInfoMinGapMs and marks the rest as due for
     * housekeeping.
     */
    private fun flushTopology() {
        if (!topologyDirty) return
        topologyDirty = false
        val now = clock.nowMillis()
        for (link in activeLinks()) {
            if (now - link.lastRouteInfo >= config.routeInfoMinGapMs) sendRouteInfo(link, periodic = false)
            else link.routeInfoDue = true
        }
        emit(MeshEvent.TopologyChanged)
    }

    /**
     * Adds the key to the seen cache, deletes any records the cache evicted from the store, and
     * persists the new record.
     */
    private fun rememberSeen(key: PacketKey, expiresAt: Long) {
        val evicted = seen.add(key.id, key.sender, expiresAt)
        if (evicted.isNotEmpty()) store.deleteSeenRecords(evicted)
        store.saveSeen(SeenRecord(key.id, expiresAt, key.sender))
    }

    private fun internalError(where: String, failure: Exception) {
        stats.drop(DropReason.INTERNAL_ERROR)
        log(MeshEvent.Log.Level.WARN, "internal error in $where: ${failure::class.simpleName}: ${failure.message}")
    }

    /**
     * A friend, or a sender the trust callback marks as a contact.
     */
    private fun isContact(sender: NodeId): Boolean = sender in friends || trusted(sender).isContact

    private fun trusted(sender: NodeId): SenderTrust =
        try { trustOf(sender) }
        catch (failure: Exception) {
            stats.listenerFailures++
            SenderTrust.STRANGER
        }

    /**
     * Past maxKnownProfiles, evicts the node with the oldest timestamp found by a linear scan,
     * then reports presence.
     */
    private fun heardFrom(node: NodeId) {
        lastHeard[node] = clock.nowMillis()
        while (lastHeard.size > config.maxKnownProfiles) lastHeard.remove(lastHeard.entries.minByOrNull { it.value }!!.key)
        emit(MeshEvent.PresenceChanged(node))
    }

    /** The profile card we may pass on for [sender], if any. */
    private fun passOn(sender: NodeId): ProfileCard? {
        // Hidden cards are passed on as they are. Visible cards are passed on only when learned
        // publicly, with any certificate on file attached.
        val profile = hiddenPublic[sender] ?: knownProfiles[sender]?.takeUnless { sender in privatelyLearned }
        return profile?.let { withPartnerCert(it) }
    }

    /** Attaches the partner certificate on file to a visible card that lacks one. */
    private fun withPartnerCert(card: ProfileCard): ProfileCard {
        // Hidden cards, and cards that already carry a certificate, are returned as they are.
        if (card.partnerCert != null || card.hidden) return card
        val cert = partners.partnerOf(card.nodeId, clock.nowMillis()) ?: return card
        return card.withPartnerCert(cert.encode())
    }

    /**
     * Stores a newer profile card for its owner; the bounded tables evict their oldest entries.
     * Returns true when a publicly received card updates one already known.
     */
    private fun learnProfile(profile: ProfileCard, privately: Boolean = false): Boolean {
        // Rejects our own card and cards dated more than 15 minutes ahead. Hidden cards also
        // update hiddenPublic, and a newer public visible card removes the hidden entry. Cards no
        // newer than the current one are refused, except that a visible card with the same
        // issuedAt may replace a hidden one. A friend's visible card is never replaced by a hidden
        // one.
        val node = profile.nodeId
        if (node == nodeId) return false // our own card arriving from elsewhere
        // A card issued more than MAX_FUTURE_SKEW_MS (900,000 ms) ahead is ignored entirely.
        if (profile.issuedAt > clock.nowMillis() + Protocol.MAX_FUTURE_SKEW_MS) return false // dated more than 15 minutes ahead
        var hiddenUpdate = false
        if (profile.hidden) {
            val current = hiddenPublic[node]
            if ((current?.issuedAt ?: Long.MIN_VALUE) < profile.issuedAt) {
                // Reports an update only for a publicly received hidden card that replaces something
                // already known for this node.
                hiddenUpdate = !privately && (current != null || node in knownProfiles)
                // The hidden card replaces any older one for this node.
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
            // Same issuedAt, with a visible card replacing a hidden one, is let through.
            val privacyReinforcement = current.hidden && !profile.hidden && current.issuedAt == profile.issuedAt
            if ((current.issuedAt >= profile.issuedAt && !privacyReinforcement) ||
                profile.hidden && !current.hidden && node in friends
            ) return hiddenUpdate
        }
        // Re-insert so the most recently learned card sits last in eviction order.
        knownProfiles.remove(node)
        knownProfiles[node] = profile
        // A public card clears the private mark; a private one sets it.
        if (privately) privatelyLearned.add(node) else privatelyLearned.remove(node) // a public refresh can promote
        // Evicts from the start of the insertion order, which holds the least recently updated
        // cards.
        while (knownProfiles.size > config.maxKnownProfiles) {
            val lowest = knownProfiles.keys.iterator().next()
            knownProfiles.remove(lowest)
            privatelyLearned.remove(lowest)
        }
        emit(MeshEvent.ProfileLearned(profile))
        // True for a public card that changed what we knew, so the caller spreads it further.
        return hiddenUpdate || (
            !privately &&
            current != null &&
            (!current.hidden || profile.hidden || current.issuedAt != profile.issuedAt)
        )
    }

    /**
     * Rate-limits spreading per owner and overall; a refused spread waits in pendingSpread. The
     * card goes to every active link except the source link and the owner's own, subject to the
     * internet rules.
     */
    private fun spreadUpdate(sender: NodeId, from: Link?) {
        if (internetRelayMode) return
        val perOwner = spreadPerOwner.remove(sender)
            ?: TokenBucket(PROFILE_SPREAD_BURST, 1000.0 / config.profileSpreadIntervalMs, clock)
        spreadPerOwner[sender] = perOwner
        while (spreadPerOwner.size > config.maxKnownProfiles) {
            spreadPerOwner.remove(spreadPerOwner.keys.first())
        }
        // Both buckets are checked before either is spent, so a refused spread costs nothing.
        if (!perOwner.canAcquire() || !spreadBudget.canAcquire()) {
            pendingSpread += sender
            while (pendingSpread.size > config.maxKnownProfiles) pendingSpread.remove(pendingSpread.first())
            return
        }
        perOwner.tryAcquire()
        spreadBudget.tryAcquire()
        pendingSpread.remove(sender)
        // Nothing is sent when the card may not be passed on, though the tokens are already spent.
        val profile = passOn(sender) ?: return
        for (link in activeLinks()) {
            if (link !== from && link.peer != sender && (internetBridge || (!link.isInternet() && !internetOnly(sender)))) {
                sendControl(link, PeerInfoPayload(listOf(profile)))
            }
        }
    }

    /** Retries queued profile spreads while the overall budget allows. */
    private fun spreadPending() {
        // Stops as soon as the global budget is empty.
        if (pendingSpread.isEmpty()) return
        for (sender in pendingSpread.toList()) {
            if (!spreadBudget.canAcquire()) return
            val perOwner = spreadPerOwner[sender]
            if (perOwner == null || perOwner.canAcquire()) spreadUpdate(sender, from = null)
        }
    }

    /* ---- internals ---- */

    private fun randomLong(): Long {
        // Builds a long from eight random bytes, most significant byte first.
        var value = 0L
        for (byte in random.nextBytes(8)) {
            value = (value shl 8) or (byte.toLong() and 0xFF)
        }
        return value
    }

    /**
     * Every drop is counted. Only non-duplicate drops are logged, and only with debug logs on.
     */
    private fun drop(reason: DropReason, detail: String? = null) {
        stats.drop(reason)
        if (reason != DropReason.DUPLICATE && config.debugLogs) {
            log(MeshEvent.Log.Level.DEBUG, "drop $reason${detail?.let { ": $it" } ?: ""}")
        }
    }

    /**
     * Debug lines are skipped unless debug logs are enabled.
     */
    private fun log(level: MeshEvent.Log.Level, text: String) {
        if (level == MeshEvent.Log.Level.DEBUG && !config.debugLogs) return
        emit(MeshEvent.Log(clock.nowMillis(), level, text))
    }

    // Iterates over a snapshot so listeners may (un)register while an event is delivered.
    private fun emit(event: MeshEvent) {
        // A listener's exception is counted and does not stop the other listeners.
        for (listener in listeners.toList()) {
            try {
                listener.onEvent(event)
            } catch (e: Exception) {
                stats.listenerFailures++
            }
        }
    }

    /**
     * Per-link state. It is an inner class so it can use the engine's random source, config and
     * clock.
     */
    private inner class Link(
        val id: String,
        val transport: TransportKind,
        val quality: Int,
        now: Long,
        val addressGroup: String?,
    ) {
        var state = LinkState.HANDSHAKING
        /**
         * A fresh 16-byte challenge per link; the peer echoes it to complete the handshake.
         */
        val challenge: ByteArray = random.nextBytes(16)
        var peer: NodeId? = null
        var peerCard: ProfileCard? = null
        var capabilities: Set<Capability> = emptySet()
        var version: Int = 1
        val openedAt: Long = now
        /**
         * Starts at creation, so the link timeout counts from then.
         */
        var lastRx: Long = now
        /**
         * Far in the past, so the first route table goes out immediately; halving keeps now minus
         * this value from overflowing.
         */
        var lastRouteInfo: Long = Long.MIN_VALUE / 2

        /**
         * Keys of the open offer; empty means no offer is pending.
         */
        var offered: Set<PacketKey> = emptySet()
        var offeredIds: Set<PacketId> = emptySet()
        /**
         * Recent transmissions with their times, at most MAX_TRANSMITTED_PER_LINK, oldest first.
         */
        val transmitted: LinkedHashMap<PacketKey, Long> = linkedMapOf()
        val queue: PriorityScheduler<Outgoing> = PriorityScheduler()
        /**
         * Ids of missed packets, with sender tags, to request later.
         */
        val missed: LinkedHashMap<PacketId, Long> = linkedMapOf()
        /**
         * Keys already resent once on this link.
         */
        val resent: HashSet<PacketKey> = hashSetOf()
        /**
         * Inbound rate limit for the link.
         */
        val bucket: TokenBucket = TokenBucket(config.rateLimitBurst, config.rateLimitPerSecond, clock)
        /**
         * Outstanding requests with their deadlines.
         */
        val requested: LinkedHashMap<RequestedKey, Long> = linkedMapOf()
        /**
         * A separate bucket for answers to our requests, refilled at four times the link rate,
         * with a burst of 256.
         */
        val requestedBucket: TokenBucket = TokenBucket(REQUESTED_BURST, config.rateLimitPerSecond * REQUESTED_RATE_FACTOR, clock)

        /**
         * Set when a data frame could not be queued; cleared once the queue drains to half.
         */
        var backlogged = false
        var rttMs: Long? = null
        var probeDeadline: Long? = null
        var offerSeq = 0
        var offeredAt = 0L
        var routeInfoDue = false
        var pendingRoutes: RouteInfoPayload? = null
        /**
         * The node named in hello before activation; it becomes peer when the link activates.
         */
        var candidate: NodeId? = null
        /**
         * The peer's reported number of active links; null when the peer does not report it.
         */
        var peerActiveLinks: Int? = null
        /**
         * Invalid answers to our requests on this link.
         */
        var badRequested = 0

        var queuedControlBytes = 0

        var queuedDataBytes = 0
        var lastAdvertised: List<Pair<NodeId, Int>>? = null
        var lastRoutes: RouteInfoPayload? = null
        var echoSent = false
        var pingNonce: Long? = null
        var pingSentAt = 0L
        var probeSentAt = 0L
        /**
         * Once set it stays set, and housekeeping closes the link.
         */
        var queueOverflow = false
        var peerExtended = false
        var lastRouteInfoRx: Long = Long.MIN_VALUE / 2

        /**
         * Sends handed to the sink and not yet completed.
         */
        var inFlight = 0
        val improveBucket: TokenBucket = TokenBucket(IMPROVE_BURST, IMPROVE_PER_SECOND, clock)

        /**
         * Consumes a matching request: the tagged key first, then an untagged one.
         */
        fun takeRequested(p: Packet): Boolean {
            if (requested.isEmpty()) return false
            return requested.remove(RequestedKey(p.packetId, p.senderId.tag())) != null ||
                requested.remove(RequestedKey(p.packetId, null)) != null
        }

        /**
         * The address group comes first, so links from the same network share one source for
         * eviction.
         */
        fun source(): String = addressGroup?.let { "net:$it" } ?: (peer?.hex() ?: id)
    }

    /** Snapshot of a link. */
    data class LinkInfo(
        val linkId: String,
        val transport: TransportKind,
        val peer: NodeId?,
        val active: Boolean,
        val queued: Int,
        val rttMs: Long?,
        val addressGroup: String? = null,
    )

    // A voice room we announced ourselves, with the payload we asked for.
    private class OwnRoom(
        val payload: VoiceRoomPayload,
        val requested: VoiceRoomPayload,
        val announcedAt: Long,
        val key: PacketKey,
        val withPartnerCert: Boolean,
        val hotspotInNearby: Boolean,
    )

    // Identifies a request we sent: the packet id plus an optional tag.
    private data class RequestedKey(val id: PacketId, val tag: Long?)

    /**
     * Version, limits and timing constants shared by the engine.
     */
    companion object {
        const val APP_VERSION = "0.2.0"
        private const val CARD_OVERHEAD = 8
        private const val EXPIRE_SCAN_GAP_MS = 1_000L
        const val FULL_NAME_LIFETIME_SEC = 259_200L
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
        private const val OUTGOING_RETENTION_MS = 86_400_000L
        const val PARTNER_CERT_RESEND_MS = 86_400_000L
        private const val PEER_INFO_OVERHEAD = 64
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
        const val VERIFY_ACK_LIFETIME_SEC = 86_400L
        const val VERIFY_LIFETIME_SEC = 600L
        const val VERIFY_STRANGER_BURST = 10
        const val VOICE_ROOM_REFRESH_MS = 300_000L
        const val VOICE_ROOM_MIN_REANNOUNCE_MS = 300_000L
        private const val LINK_PROBE_AFTER_MS = 5_000L
        private const val LINK_PROBE_TIMEOUT_MS = 10_000L

        /**
         * Transports on which a second link to the same peer is collapsed in activate.
         */
        private val ONE_LINK_PER_PEER = setOf(
            TransportKind.BLUETOOTH_LE,
            TransportKind.NEARBY_CONNECTIONS,
            TransportKind.WIFI_AWARE,
            TransportKind.WIFI_DIRECT,
            TransportKind.APPLE_P2P,
        )

        // Highest queue rank first.
        private val VICTIM_ORDER: List<PacketType> = PacketType.entries.sortedByDescending { it.queueRank }

        /**
         * Capabilities sent in every hello; VOICE_ROOMS is removed when voice rooms are off.
         */
        val CAPABILITIES: Set<Capability> = setOf(
            Capability.RELAY,
            Capability.STORE_AND_FORWARD,
            Capability.BROADCAST,
            Capability.SOS,
            Capability.READ_RECEIPTS,
            Capability.VOICE_ROOMS,
        )

        /**
         * "HOP " followed by the first four hex digits of the node id.
         */
        fun defaultName(node: NodeId): String = "HOP " + node.hex().take(4)
    }
}
