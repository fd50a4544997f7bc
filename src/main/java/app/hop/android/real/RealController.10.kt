package app.hop.android.real

import android.content.Context
import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.model.ChatSummary
import app.hop.android.model.ContactUi
import app.hop.android.model.DataLoss
import app.hop.android.model.DevStats
import app.hop.android.model.GridUi
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.InternetRoute
import app.hop.android.model.LinkKind
import app.hop.android.model.MeshSettings
import app.hop.android.model.MeshState
import app.hop.android.model.MySos
import app.hop.android.model.RingNode
import app.hop.android.model.SosItem
import app.hop.android.model.TransportUi
import app.hop.android.partner.FeedPolicy
import app.hop.android.partner.PartnerUi
import app.hop.android.partner.SponsoredPick
import app.hop.android.partner.SponsoredPostUi
import app.hop.android.verify.Connections
import app.hop.android.voice.RoomCatalog
import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.Capability
import app.hop.core.partner.PartnerNames
import app.hop.core.protocol.ProfileCard
import app.hop.mesh.AuthorLabel
import app.hop.mesh.BatteryProfile
import app.hop.mesh.SosBoard
import app.hop.mesh.VoiceRoomInfo
import app.hop.runtime.MeshRuntime
import app.hop.transport.common.RadioDemand
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

class RealController : HopController {

    private companion object

    @Volatile private var autoSaving: Boolean
    private var batteryPct: Int?
    @Volatile internal var connectStatus: String?
    private var hubPaused: Boolean
    private lateinit var identity: IdentityKeys
    private var inviteEpoch: Int
    private var lastPeerSeen: Long
    private var lastProblem: String?
    @Volatile private var lastRecovery: String?
    private var mySos: MySos?
    private var newBroadcasts: Boolean
    @Volatile internal var runtime: MeshRuntime?
    internal var selfFullName: String?
    @Volatile private var systemSaver: Boolean
    private var unseenSos: Int
    internal val context: Context
    internal val prefs: AppPrefs
    private val _state: MutableStateFlow<HopUiState>
    override val state: StateFlow<HopUiState>
    @Volatile internal var settings: MeshSettings
    internal val chats: ChatStore
    private val unread: HashMap<String, Int>
    internal val accepted: MutableSet<String>
    internal val blocked: MutableSet<String>
    internal val verified: MutableSet<String>
    private val pasted: MutableSet<String>
    internal val mutual: HashSet<String>
    internal val nicknames: HashMap<String, String>
    internal val hiddenFrom: MutableSet<String>
    internal val nearbyMuted: HashSet<String>
    private var meshNodes: List<Triple<String, Boolean, Boolean>>
    private val verifiedAt: HashMap<String, Long>
    private val fullNames: HashMap<String, FullName>
    private val celebrations: Connections
    @Volatile private var wroteTo: Set<String>
    internal val profiles: ConcurrentHashMap<String, ProfileCard>
    private val broadcasts: BroadcastLog
    private val internet: InternetTransport
    @Volatile private var transportHealth: List<String>
    @Volatile private var bluetoothDiag: List<String>
    private val sosBoard: SosBoard
    private val log: ArrayDeque<String>
    private val partner: PartnerFeature
    internal var partnerView: PartnerView
    @Volatile private var inMesh: Set<String>
    @Volatile private var overMesh: Set<String>
    @Volatile private var dataLoss: DataLoss
    private var reverify: List<String>
    private val startedAt: Long
    @Volatile internal var voiceAuthors: Map<String, Author>
    @Volatile private var debugRooms: List<VoiceRoomInfo>

    private class FullName(
        val name: String,
        val at: Long,
    )

    // Gathers mesh, contact, chat, broadcast, SOS and partner data and posts a new HopUiState.
    internal suspend fun publish() {
        val rt = runtime ?: return
        val nowMs = System.currentTimeMillis()
        val extraKeys = emptyList<String>()
        val roomHosts = debugRooms.map { it.host.hex() }
        // The key set drives the route, cert and lapse lookups inside the engine call; our own key
        // is excluded.
        val keys = (profiles.keys + chats.peers + broadcasts.visible(now()).map { it.authorKey } +
            sosBoard.alarms.map { keyOf(it.sender) } + extraKeys + roomHosts)
            .filter { it != identity.nodeId.hex() }
            .toSet()
        val feedPrefs = prefs.state.value
        val feedAllowed = FeedPolicy.allowed(feedPrefs.internetMode, feedPrefs.partnerAds)
        // The position is read only when the feed is allowed; otherwise no location reaches the
        // engine.
        val position = if (feedAllowed) partner.position(nowMs) else null
        val country = partner.country()
        val choices = partner.choices
        // Everything read from the engine is gathered in one call on the engine's thread.
        val snap = rt.call { engine ->
            object {
                // stats stays private; only the counters copied below leave the engine call.
                private val stats = engine.stats()
                val view = engine.networkView()
                val blockedNodes = engine.blockedNodes().map { it.hex() }
                val links = engine.links()
                val linkKinds = engine.linkKinds()
                val heard = engine.lastHeard()
                val internetHeard = engine.internetHeard()
                val internetRoute = engine.internetRoute(keys)
                val freshPending = engine.freshPending()
                val fcmRelay = engine.fcmRelay()
                val profile = engine.profile()
                val rooms = engine.voiceRooms()
                val roomPartners = engine.roomPartners()
                val partnerCerts = engine.partnerCerts(keys)
                val partnerProfiles = engine.partnerProfiles()
                val partnerLapses = engine.partnerLapses(keys)
                val partnerNames = engine.partnerNames()
                // Partner posts are fetched only when the feed is allowed, so sponsored is empty
                // otherwise.
                val posts = if (feedAllowed) engine.partnerPosts(position, country, choices) else emptyList()
                val postNodes = engine.partnerPostNodes()
                val ownValid = engine.ownPartnerCert()
                val ownProfile = engine.ownPartnerProfile()
                val ownStatus = engine.ownPartnerStatus()
                val ownPosts = engine.ownPartnerPosts()
                val known = stats.known
                val routes = stats.routes
                val stored = stats.stored
                val seen = stats.seen
                val sent = stats.sent
                val received = stats.received
                val relayed = stats.relayed
                val dups = stats.dups
                val drops = stats.drops
            }
        }

        // Nodes blocked in the engine but not locally are blocked here too.
        for (key in snap.blockedNodes.filter { it !in blocked }) {
            blockNode(key, true)
        }

        val roomCerts = debugRooms.mapNotNull { info -> info.partner?.let { info.host.hex() to it } }
        // On a duplicate key the later map wins, so engine certs override room certs from
        // debugRooms, which override roomPartners.
        val certs = snap.roomPartners + roomCerts + snap.partnerCerts
        val partnerUis = certs.mapValues { (key, cert) ->
            PartnerUi.of(cert, key, snap.partnerProfiles[cert.partnerId])
        }
        val view = PartnerView(partnerUis, snap.partnerLapses, snap.partnerNames)
        partnerView = view
        val net = snap.view
        val nowSec = now()
        val sos = mySos
        // && binds tighter than ||: radios are urgent while our own SOS is active (not cancelled),
        // or whenever the engine reports fresh pending traffic, even with no SOS.
        RadioDemand.set(urgent = sos != null && sos.cancelledAtSec == null || snap.freshPending)
        // lastPeerSeen moves only when someone is directly in range; internet-only peers do not
        // count.
        if (net.peopleDirect > 0) {
            lastPeerSeen = nowSec
        }
        val hops = net.nodes.associate { it.nodeId.hex() to it.hops }
        inMesh = hops.keys
        // overMesh keeps only nodes reached over radio, not through the internet.
        overMesh = net.nodes.filter { !it.viaInternet }.map { it.nodeId.hex() }.toSet()
        meshNodes = net.nodes.map { Triple(it.nodeId.hex(), it.viaInternet, it.hidden) }
        val self = identity.nodeId.hex()
        val contactKeys = (profiles.keys + chats.peers + hops.keys).filter { it != self }.toSet()
        val heardNowMs = System.currentTimeMillis()
        // Blocked keys are removed from the route, so a blocked contact is never shown online
        // through it.
        val route = snap.internetRoute - blocked
        // Reachable over the internet route, or a verified contact heard within the last 11 minutes.
        val online = { k: String ->
            k in route || internet.connected && k in verified && !hops.containsKey(k) && k !in blocked &&
                snap.heard[k]?.let { heardNowMs - it < 660_000L } == true
        }
        val related = Relations.related(verified, accepted, wroteTo)

        val contacts = contactKeys.map { key ->
            val shown = namesOf(key)
            val isVerified = key in verified
            val partnerUi = view.certs[key]
            val cardDisplayName = profiles[key]?.takeUnless { it.hidden }?.displayName
            // The lookalike warning is checked only for contacts without a partner cert whose card
            // is visible.
            val warning = if (partnerUi == null && cardDisplayName != null) {
                PartnerNames.warning(cardDisplayName, view.names)
            } else {
                null
            }
            // Mimicry is stripped only when the shown name is the card's own name; a nickname or
            // full name is kept. If stripping leaves nothing, the localized placeholder is shown.
            val shownName = when {
                partnerUi != null -> partnerUi.displayName
                warning != null && warning.mimicry && cardDisplayName != null && shown.primary == cardDisplayName ->
                    PartnerNames.stripMimicry(cardDisplayName).ifEmpty { tr("Ukryty") }
                else -> shown.primary
            }
            val hopCount = hops[key]
            val isBlocked = key in blocked
            val status = profiles[key]?.takeUnless { it.hidden }?.status
            ContactUi(
                key,
                shownName,
                isVerified,
                hopCount,
                isBlocked,
                status,
                online(key),
                profiles[key] != null,
                nicknames[key]?.takeIf { namesTrusted(key) },
                fullNames[key]?.name?.takeIf { namesTrusted(key) },
                cardName(key),
                shown.secondary,
                isVerified && key in mutual,
                isContactKey(key),
                key in related,
                key in hiddenFrom,
                verifiedAt[key]?.takeIf { isVerified },
                profiles[key]?.let { !it.hidden } == true,
                partnerUi,
                shown.primary.takeIf {
                    // The contact's own name is added beside the partner name only when the two
                    // differ after AuthorLabel normalization.
                    partnerUi != null && isContactKey(key) &&
                        AuthorLabel.normalized(it) != AuthorLabel.normalized(partnerUi.displayName)
                },
                if (partnerUi == null) view.lapses[key] else null,
                warning != null,
                warning?.resembles,
                warning?.mimicry == true,
                key in nearbyMuted,
            )
        }.sortedWith(compareBy({ it.hops ?: 99 }, { it.name }))
        val byKey = contacts.associateBy { it.key }

        val chatMap = chats.snapshot()
        val (devTestUi, devTestNote) = devTest.ui(this::nameOf)
        // Only peers with a non-empty history and a contact entry get a summary; newest last
        // message first.
        val chatList = chatMap.filterValues { it.isNotEmpty() }.mapNotNull { (key, items) ->
            byKey[key]?.let { ChatSummary(it, items.last(), unread[key] ?: 0) }
        }.sortedByDescending { it.last.at }

        val transports = rt.transportManager.transports.map { t ->
            val label = transportLabel(t.id)
            val isUsable = usable(t)
            // A link counts for a transport when its id starts with "<transport id>:" and it is
            // active; handshaking links are not counted.
            TransportUi(label, isUsable, snap.links.count { it.linkId.startsWith(t.id + ":") && it.active })
        }
        val missing = Permissions.missing(context).map { Permissions.label(it) }.distinct()
        val connect = connectStatus
        // Notes show only when the user has not chosen BATTERY_SAVER; the phone's saver note wins
        // over our automatic one.
        val batteryNote = when {
            systemSaver && settings.battery != BatteryProfile.BATTERY_SAVER ->
                tr("Oszcz\u0119dzanie baterii w telefonie jest w\u0142\u0105czone \u2014 HOP te\u017c oszcz\u0119dza.")
            autoSaving && settings.battery != BatteryProfile.BATTERY_SAVER ->
                tr("Bateria {0}% \u2014 automatycznie w\u0142\u0105czone oszcz\u0119dzanie.", batteryPct ?: "?")
            else -> null
        }
        val fingerprint = identity.nodeId.fingerprint()
        val contactCode = ContactCode.encode(snap.profile)
        val meshState = if (net.peopleDirect > 0) {
            MeshState.ACTIVE
        } else {
            val seenAt = lastPeerSeen
            // NOBODY needs 60 s without a direct peer; if no peer was ever seen (seenAt 0), it
            // also waits 60 s from start. E.g. started at 1000 with no peers: at 1030 SEARCHING,
            // at 1060 NOBODY.
            if (nowSec - seenAt >= 60L && (seenAt != 0L || nowSec - startedAt >= 60L)) {
                MeshState.NOBODY
            } else {
                MeshState.SEARCHING
            }
        }

        val ringNodes = net.nodes.map { node ->
            val key = node.nodeId.hex()
            val isVerified = key in verified
            // Name order: partner display name, then a verified contact's name, then the
            // advertised name with badge mimicry stripped. A hidden node without a name gets an
            // empty label; otherwise the short id.
            val nodeName = view.certs[key]?.displayName ?: when {
                isVerified -> nameOf(key)
                else -> node.displayName?.let { n ->
                    if (PartnerNames.mimicsBadge(n)) PartnerNames.stripMimicry(n).ifEmpty { node.nodeId.short() } else n
                } ?: if (node.hidden) "" else node.nodeId.short()
            }
            val status = node.status
                ?: if (isVerified) profiles[key]?.takeUnless { it.hidden }?.status else null
            RingNode(
                nodeName,
                node.hops,
                node.via?.hex(),
                isVerified,
                key,
                Capability.INTERNET_BRIDGE in node.capabilities,
                Capability.INTERNET_RELAY in node.capabilities,
                node.viaInternet,
                status,
                node.hidden && !isVerified,
                linkKinds = snap.linkKinds[(node.via ?: node.nodeId).hex()] ?: emptySet(),
                lastSeen = node.lastSeen.takeIf { it > 0L },
            )
        }
        // Contacts online only over the internet, not seen in the mesh.
        val remote = contacts.filter { it.online && !hops.containsKey(it.key) }.map { c ->
            RingNode(
                c.name,
                0,
                null,
                c.verified,
                c.key,
                status = c.status,
                internetOnly = true,
                linkKinds = setOf(LinkKind.INTERNET),
                lastSeen = snap.heard[c.key] ?: snap.internetHeard[c.key],
            )
        }
        val ring = InternetRoute.classify(ringNodes, route, remote)

        val uiPrefs = prefs.state.value
        val internetOn = when (uiPrefs.internetMode) {
            InternetMode.OFF -> false
            // In SOS_ONLY mode internet counts as on only while our own SOS is not cancelled.
            InternetMode.SOS_ONLY -> mySos?.let { it.cancelledAtSec == null } == true
            InternetMode.ALWAYS -> true
        }
        val connected = internet.connected
        // "Connecting" is shown only when the saved relay parses; an unparseable relay shows
        // neither state.
        val connecting = internetOn && !internet.connected && InternetTransport.Relay.parse(uiPrefs.relay) != null
        val problem = if (internetOn) internet.problem else null
        // A problem is logged only when it differs from the last logged one, so repeated publishes
        // do not flood the log.
        if (problem != null && problem != lastProblem) {
            lastProblem = problem
            addLog("internet: $problem")
        }
        val grid = GridUi(
            uiPrefs.internetMode,
            uiPrefs.relay,
            connected,
            connecting,
            uiPrefs.hub,
            hubPaused,
            uiPrefs.internetBytes,
            uiPrefs.hubLimitMb,
            problem,
            snap.fcmRelay,
        )

        // Chats and requests split on isRequest, so each summary lands in exactly one list.
        val chatsShown = chatList.filter { !isRequest(it.contact.key) }
        val requests = chatList.filter { isRequest(it.contact.key) }
        val broadcastItems = broadcasts.visible(nowSec).map { item ->
            if (item.mine) {
                // Our own broadcasts get our current partner cert at publish time, not one stored
                // with the item.
                item.copy(
                    author = item.author.copy(
                        partner = snap.ownValid?.let { PartnerUi.of(it, self, snap.ownProfile) },
                    ),
                )
            } else {
                item.copy(author = authorOf(item.authorKey, item.claimed))
            }
        }
        val sosItems = sosBoard.alarms.map { alarm ->
            val key = keyOf(alarm.sender)
            SosItem(
                alarm.packetId,
                alarm.text,
                alarm.hops,
                alarm.startedAt / 1000,
                alarm.cancelled,
                key,
                alarm.location,
                alarm.locatedAt,
                if (alarm.updates > 0) alarm.updatedAt / 1000 else null,
                alarm.batteryPercent,
                authorOf(key, alarm.cardName ?: alarm.displayName),
                alarm.private,
                if (alarm.anonymous) "\u00b7" else alarm.displayName,
            )
        }
        // Only keys that were accepted or pasted and are no longer verified are offered for
        // re-verification.
        val toReverify = reverify
            .filter { it !in verified && (it in accepted || it in pasted) }
            .map { nameOf(it) }
        val sponsored = SponsoredPick.pick(
            snap.posts.mapNotNull { post ->
                val profile = post.profile ?: return@mapNotNull null
                val nodes = snap.postNodes[post.post.partnerId] ?: emptyList()
                SponsoredPostUi.of(
                    post,
                    PartnerUi.of(profile, nodes.firstOrNull { profiles.containsKey(it) } ?: nodes.firstOrNull()),
                )
            },
            choices,
        )
        val account = if (partner.partnerApp) {
            partnerAccountUi(
                snap.ownStatus,
                snap.ownProfile,
                snap.ownPosts.mapNotNull { post ->
                    post.profile?.let { SponsoredPostUi.of(post, PartnerUi.of(it, self)) }
                },
            )
        } else {
            null
        }
        val ownPartner = snap.ownValid?.let { PartnerUi.of(it, self, snap.ownProfile) }
        val rooms = RoomCatalog.build(
            snap.rooms + debugRooms,
            { k, claimed -> authorOf(k, claimed) },
            view.names,
            setOfNotNull<String>(null),
            blocked + self,
        )
        val authors = emptyMap<String, Author>()
        voiceAuthors = authors

        val linkLines = snap.links.map { info ->
            tr(
                "{0} \u00b7 {1} \u00b7 {2} \u00b7 kolejka {3}",
                info.linkId,
                info.transport,
                if (info.active) tr("aktywne") else "handshake",
                info.queued,
            )
        }
        // Keeps the last 80 log lines, newest first.
        val recentLog = log.toList().takeLast(80).reversed()
        val stats = DevStats(
            self,
            net.directCount,
            snap.known,
            snap.routes,
            snap.stored,
            snap.seen,
            snap.sent,
            snap.received,
            snap.relayed,
            snap.dups,
            snap.drops,
            linkLines,
            recentLog,
            transportHealth,
            lastRecovery,
            bluetoothDiag,
        )
        _state.value = HopUiState(
            true,
            grid,
            transports,
            missing,
            batteryNote,
            connect,
            nowSec,
            snap.profile.displayName,
            snap.profile.status,
            fingerprint,
            self,
            contactCode,
            selfFullName,
            celebrations.current,
            inviteEpoch,
            meshState,
            net.peopleDirect,
            net.peopleReachable,
            net.longestRoute,
            net.queuedMessages,
            ring,
            contacts,
            chatsShown,
            requests,
            chatMap,
            broadcastItems,
            newBroadcasts,
            sos = sosItems,
            unseenSos = unseenSos,
            mySos = mySos,
            settings = settings,
            dev = stats,
            dataLoss = dataLoss,
            reverify = toReverify,
            sponsored = sponsored,
            partnerChoices = choices,
            partnerAccount = account,
            ownPartner = ownPartner,
            rooms = rooms,
            voiceAuthors = authors,
            devTest = devTestUi,
            devTestNote = devTestNote,
        )
    }
}
