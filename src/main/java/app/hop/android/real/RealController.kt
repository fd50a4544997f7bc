package app.hop.android.real

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.hop.android.AppPrefs
import app.hop.android.data.HopDatabase
import app.hop.android.debug.BuildTrust
import app.hop.android.i18n.tr
import app.hop.android.location.SosTracker
import app.hop.android.model.Author
import app.hop.android.model.DataLoss
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.MeshSettings
import app.hop.android.model.MySos
import app.hop.android.partner.PairProblem
import app.hop.android.verify.Connections
import app.hop.android.verify.ContactNames
import app.hop.android.voice.VoiceRooms
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.SendFailure
import app.hop.core.model.NodeId
import app.hop.core.model.SenderTrust
import app.hop.core.partner.PartnerNames
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.PushRegisterPayload
import app.hop.mesh.BatteryProfile
import app.hop.mesh.MeshConfig
import app.hop.mesh.SosBoard
import app.hop.mesh.VoiceRoomInfo
import app.hop.runtime.MeshRuntime
import app.hop.transport.ble.BleTransport
import app.hop.transport.lan.LanTransport
import app.hop.transport.nearby.NearbyTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The [HopController] the app runs on: the mesh runtime, the transports and the
 * stored state behind the UI.
 */
class RealController(
    internal val context: Context,
    internal val prefs: AppPrefs,
    private val database: () -> HopDatabase,
) : HopController {

    private class FullName(val name: String, val at: Long)

    private companion object {
        private const val TAG = "HopController"
        private const val LOG_TAG = "HopLog"
        private const val ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED =
            "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED"
        private const val KEY_LEGACY_REVIEWED = "legacyVerifiedReviewed"
        private const val KEY_FULL_NAME = "fullName"
        private const val KEY_MY_SOS = "mySos"
        private const val KEY_UNREADABLE_LAUNCHES = "unreadableKeyLaunches"
        private const val KEY_REVERIFY = "reverify"
        private const val KEY_DATA_LOSS = "dataLoss"
        /** Presence cadence. */
        private const val PRESENCE_EVERY_SEC = 300L
        private const val MAX_CODE_TEXT = 4096
        /** How long a contact counts as online after it was last heard from. */
        private const val ONLINE_FOR_MS = 660_000L
        private const val FRESH_RELAY_LINK_MS = 1_000L
        private const val RELAY_PROBE_QUIET_MS = 15_000L
        private const val RELAY_PROBE_TIMEOUT_MS = 10_000L
        /** A send parked longer than this counts as urgent. */
        private const val URGENT_PENDING_MS = 10 * 60 * 1000L
    }

    private val crypto = BouncyCastleCrypto()
    private var identity: IdentityKeys? = null

    @Volatile private var autoSaving = false
    private var batteryPct: Int? = null
    @Volatile private var bleTransport: BleTransport? = null
    @Volatile internal var connectStatus: String? = null
    internal lateinit var db: HopDatabase
    @Volatile private var defaultNetwork: Long? = null
    private var hubPaused = false
    private var inviteEpoch = 0
    internal var lan: LanTransport? = null
    private var lastPeerSeen = 0L
    private var lastPresenceSec = 0L
    private var lastProblem: String? = null
    @Volatile private var lastRecovery: String? = null
    private var lastRenewAttempt: Long? = null
    @Volatile private var nearbyTransport: NearbyTransport? = null
    @Volatile private var networkBlocked = false
    private var newBroadcasts = false
    @Volatile var notifier: ((HopNotification) -> Unit)? = null
    @Volatile var onPushUnregisterSent: (() -> Unit)? = null
    internal var openChat: String? = null
    private var presenceLinkUp = false
    @Volatile private var pushReg: PushRegisterPayload? = null
    private var renewProblem: PairProblem? = null
    private var renewing = false
    @Volatile internal var runtime: MeshRuntime? = null
    internal var selfFullName: String? = null
    private var unseenSos = 0

    // One worker thread serializes everything launched on this scope.
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1) +
            CoroutineExceptionHandler { _, e -> Log.e(TAG, "coroutine failed", e) },
    )

    internal val main = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(HopUiState())
    override val state: StateFlow<HopUiState> = _state

    @Volatile internal var settings = MeshSettings()

    private var started = false

    @Volatile private var systemSaver = false

    // Whenever the read state changes while running, catch up on the worker thread.
    private val gate = ReadGate {
        // Changes before start are dropped, not replayed. They are not caught up on later by this
        // callback.
        if (started) {
            // Hops onto the single worker thread, so the catch-up runs in order with the rest of
            // the scope's work.
            onThread { onReadGateChanged() }
        }
    }

    var uiVisible: Boolean by gate::visible

    var uiLocked: Boolean by gate::locked

    internal val looking: Boolean
        get() = gate.looking

    internal val chats = ChatStore()
    private val unread = HashMap<String, Int>()
    // Message ids a read receipt was already sent for.
    private val readSent = HashSet<String>()

    // The user's trust tiers, one set each; [blocked] overlays the others.
    internal val accepted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val blocked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val verified: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Keys the user entered by hand.
    private val pasted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val mutual = HashSet<String>()

    private var meshNodes: List<Triple<String, Boolean, Boolean>> = emptyList()
    internal val nicknames = HashMap<String, String>()
    internal val hiddenFrom: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Nearby peers the user muted on the map.
    internal val nearbyMuted = HashSet<String>()
    private val nearby = NearbyFriends(System.currentTimeMillis())
    private val devTest: DevTestRunner by lazy {
        DevTestRunner(context.getSharedPreferences("hop_devtest", Context.MODE_PRIVATE))
    }
    private val verifiedAt = HashMap<String, Long>()
    // Self-declared full names by key, with when they were learned.
    private val fullNames = HashMap<String, FullName>()
    private val celebrations = Connections()
    @Volatile private var wroteTo: Set<String> = emptySet()
    /**
     * A LinkedHashMap keeps failures in the order they were first added.
     */
    private val pendingFailures = LinkedHashMap<String, SendFailure>()

    // Signed profile cards learned from peers.
    internal val profiles = ConcurrentHashMap<String, ProfileCard>()
    private val broadcasts = BroadcastLog()
    private val internet = InternetTransport()
    private val transportWatch = TransportWatch()
    private val linkRecovery = LinkRecovery()
    @Volatile private var transportHealth: List<String> = emptyList()
    @Volatile private var bluetoothDiag: List<String> = emptyList()
    @Volatile private var btAudio = BluetoothCoexistence.Audio()
    private val adapterName = BluetoothCoexistence.NameWatch()
    /**
     * The contact test runs when the board asks, so later trust changes apply to it.
     */
    private val sosBoard = SosBoard { trustOf(it.hex()).isContact() }
    /**
     * Fixes arrive off the worker thread and are handed to it before touching state.
     */
    private val tracker = SosTracker(context, scope) { fix ->
        onThread { trackerFix(fix) }
    }
    internal val sealed: SealedPrefs by lazy { SealedPrefs.android(context) }
    private val log = ArrayDeque<String>()
    /**
     * sealed is passed as a lambda so the lazy prefs are not opened while the controller is being
     * built.
     */
    private val partner = PartnerFeature(context, prefs, { sealed }, crypto, scope) { update ->
        scope.launch { applyPartner(update) }
    }
    internal var partnerView = PartnerView()
    @Volatile private var friendIds: Set<NodeId> = emptySet()
    @Volatile private var inMesh: Set<String> = emptySet()
    @Volatile private var overMesh: Set<String> = emptySet()
    @Volatile private var dataLoss = DataLoss.NONE
    private var reverify: List<String> = emptyList()
    /**
     * now() is whole seconds (milliseconds divided by 1000, truncated). NearbyFriends above is
     * given milliseconds instead.
     */
    private val startedAt = now()
    private val voice: VoiceRooms by lazy { VoiceRooms(context, crypto, voiceHooks) }
    @Volatile internal var voiceAuthors: Map<String, Author> = emptyMap()
    @Volatile private var debugRooms: List<VoiceRoomInfo> = emptyList()
    /**
     * voice is lazy, so this field, declared after it, is already set when VoiceRooms is first
     * built. That holds as long as voice is not touched during construction.
     */
    private val voiceHooks = object : VoiceRooms.Hooks {}
    private val queuedBroadcasts = ArrayList<Pair<String, Int>>()

    // ---------------------------------------------------------------- SOS

    /** The user's own SOS, or null when there is none. */
    private var mySos: MySos? = null

    /** Set once the stored SOS was loaded; until then nothing is written back. */
    private var sosRestored = false

    val sosTracking: StateFlow<Boolean>
        get() = tracker.active

    /** Queued SOS states stay in memory only; the rest is persisted once restoring is done. */
    private fun setMySos(value: MySos?) {
        mySos = value
        // A queued state returns before the write, so storage keeps the last non-queued value.
        if (value?.queued == true) return
        // A value set before restoring finishes stays in memory only. This method never writes it
        // back later.
        if (!sosRestored) return
        // A thrown write counts the same as a false result: it is only logged. mySos stays set
        // either way, so memory and storage can differ until the next successful save.
        if (!runCatching { sealed.write(KEY_MY_SOS, value?.let { MySosCodec.encode(it) }) }.getOrDefault(false)) {
            Log.w(TAG, "could not save the SOS state")
        }
    }

    private val legacySosStore: SharedPreferences
        get() = context.getSharedPreferences("hop_sos", Context.MODE_PRIVATE)

    // -------------------------------------------------------- names and trust

    private fun now() = System.currentTimeMillis() / 1000

    private fun keyOf(id: NodeId): String = id.hex()

    // Hidden and unknown cards show only the first four hex digits of the key.
    private fun cardName(key: String): String =
        profiles[key]?.let { if (it.hidden) tr("Ukryty {0}", key.take(4)) else it.displayName }
            ?: tr("Nieznany {0}", key.take(4))

    /**
     * blocked is not consulted, so a key that is both verified and blocked still counts as a
     * contact here.
     */
    private fun isContactKey(key: String) =
        key in verified || key in accepted || key in pasted

    /** The ladder of [ContactNames]: card, nickname, full name. */
    private fun namesOf(key: String) = ContactNames.shown(
        card = cardName(key),
        nickname = nicknames[key],
        fullName = fullNames[key]?.name,
        trusted = namesTrusted(key),
    )

    // A self-declared name is trusted only for a verified, unblocked key.
    internal fun namesTrusted(key: String) = key in verified && key !in blocked

    /** The name this key wears on screen — the top rung of [namesOf]. */
    internal fun nameOf(key: String): String = namesOf(key).primary

    // ------------------------------------------------------------ mesh config

    /** Battery saver wins whenever automatic or system saving is on. */
    private fun effectiveProfile() =
        if (autoSaving || systemSaver) {
            // This is read when a config is built, so a change to autoSaving or systemSaver takes
            // effect only when configFor runs again.
            BatteryProfile.BATTERY_SAVER
        } else {
            settings.battery
        }

    /**
     * The parameter only supplies relay. The battery profile comes from effectiveProfile(), which
     * reads the settings field and the saver flags rather than s.
     */
    private fun configFor(s: MeshSettings) =
        MeshConfig.forProfile(effectiveProfile())
            .copy(
                relay = s.relay,
                pinning = true,
                partnerRoots = BuildTrust.partnerRoots,
                trustDebugRoots = false,
            )

    /** Whether messages from [key] count as a request. */
    private fun isRequest(key: String) =
        Relations.isRequest(key, verified, accepted, wroteTo, settings.strangers)

    /** The sender trust shown for [key]. */
    private fun trustOf(key: String): SenderTrust = Relations.trust(key, verified, accepted, blocked)

    /**
     * The author shown for a message from [key] that claims the name [claim]; a lookalike is
     * checked against verified keys for contacts, and verified plus accepted keys otherwise.
     */
    private fun authorOf(key: String, claim: String): Author {
        val t = trustOf(key)
        val node = NodeId.fromHex(key)
        return Author.of(
            trust = t,
            shown = nameOf(key),
            claim = claim,
            fingerprint = node.fingerprint(),
            hasConfusableSkeleton = { name ->
                lookalike(key, name, if (t.isContact()) verified else verified + accepted)
            },
            card = partnerView.certs[key],
            names = partnerView.names,
        )
    }

    /**
     * The title a notification puts on a message from [key]: the partner name, then a flagged
     * impostor claim, then the usual name.
     */
    private fun notificationName(key: String): String {
        // A partner certificate's name wins outright, before any impostor check or trust lookup.
        partnerView.certs[key]?.displayName?.let { return it }
        impostorClaim(key)?.let { return tr("„{0}” · niezweryfikowany", it) }
        return nameOf(key)
    }

    /**
     * The name a non-contact's visible card claims when it resembles a partner name,
     * with any mimicry stripped.
     */
    private fun impostorClaim(key: String): String? =
        if (partnerView.certs[key] != null || isContactKey(key)) {
            null
        } else {
            // Hidden cards and keys without a card yield null here, so their titles fall through
            // to nameOf.
            profiles[key]?.takeIf { !it.hidden }?.displayName
                ?.let { name ->
                    val warning = PartnerNames.warning(name, partnerView.names) ?: return@let null
                    // If stripping leaves nothing, a fixed label stands in so the flagged title
                    // never quotes an empty name.
                    if (warning.mimicry) PartnerNames.stripMimicry(name).ifEmpty { tr("Ukryty") } else name
                }
        }

}
