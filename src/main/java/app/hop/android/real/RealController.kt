/*
 * Runs the app's controller on top of a live mesh. At start it opens or recreates the identity and
 * the database, retrying with a growing delay. It then rebuilds contacts, messages and the user's
 * SOS from storage, builds one MeshRuntime over the radio transports plus the internet transport,
 * and launches supervised tasks for mesh events, prefs and the controller loop. Public calls hop
 * onto the single-threaded scope through onThread and return results through the main-thread
 * Handler. Events and user actions change the in-memory trust sets, ChatStore and SosBoard, write
 * them through the Room DAOs, and then publish() rebuilds the whole HopUiState from one engine
 * snapshot. Broadcasts and SOS requested before the runtime exists are queued and sent once it is
 * up.
 */
package app.hop.android.real

import android.Manifest
import android.app.UiModeManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.data.ContactRow
import app.hop.android.data.HopDatabase
import app.hop.android.data.MessageRow
import app.hop.android.data.RoomMeshStore
import app.hop.android.debug.BuildTrust
import app.hop.android.i18n.tr
import app.hop.android.location.SosTracker
import app.hop.android.model.Author
import app.hop.android.model.BroadcastItem
import app.hop.android.model.ChatItem
import app.hop.android.model.ChatSummary
import app.hop.android.model.ContactUi
import app.hop.android.model.DataLoss
import app.hop.android.model.DevStats
import app.hop.android.model.Draft
import app.hop.android.model.GridUi
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.ImportResult
import app.hop.android.model.InternetRoute
import app.hop.android.model.InviteUi
import app.hop.android.model.LinkKind
import app.hop.android.model.MeshSettings
import app.hop.android.model.MeshState
import app.hop.android.model.MessageTimer
import app.hop.android.model.MySos
import app.hop.android.model.RingNode
import app.hop.android.model.SendResult
import app.hop.android.model.SosItem
import app.hop.android.model.TransportUi
import app.hop.android.model.timeLabel
import app.hop.android.partner.FeedPolicy
import app.hop.android.partner.PairProblem
import app.hop.android.partner.PartnerAccount
import app.hop.android.partner.PartnerAccountUi
import app.hop.android.partner.PartnerLapse
import app.hop.android.partner.PartnerUi
import app.hop.android.partner.RenewPolicy
import app.hop.android.partner.SponsoredPick
import app.hop.android.partner.SponsoredPostUi
import app.hop.android.push.PushPolicy
import app.hop.android.real.supervise as superviseTask
import app.hop.android.service.OpenTarget
import app.hop.android.ui.screens.codeProblem
import app.hop.android.verify.Connection
import app.hop.android.verify.Connections
import app.hop.android.verify.ContactNames
import app.hop.android.voice.RoomCatalog
import app.hop.android.voice.VoiceRooms
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.SendFailure
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.Capability
import app.hop.core.model.ChatContentKind
import app.hop.core.model.GeoPoint
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.ProfileText
import app.hop.core.model.SenderTrust
import app.hop.core.model.TransportKind
import app.hop.core.nfc.NfcCredentials
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerId
import app.hop.core.partner.PartnerNames
import app.hop.core.partner.PartnerProfile
import app.hop.core.partner.PartnerStatus
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.PushRegisterPayload
import app.hop.mesh.AuthorLabel
import app.hop.mesh.BatteryProfile
import app.hop.mesh.MeshConfig
import app.hop.mesh.MeshEngine
import app.hop.mesh.MeshEvent
import app.hop.mesh.OutgoingRecord
import app.hop.mesh.SosBoard
import app.hop.mesh.VoiceRoomInfo
import app.hop.runtime.MeshRuntime
import app.hop.runtime.MeshTransport
import app.hop.runtime.TransportHealth
import app.hop.transport.ble.BleTransport
import app.hop.transport.common.RadioDemand
import app.hop.transport.lan.LanTransport
import app.hop.transport.nearby.NearbyTransport
import app.hop.transport.tcp.TcpTransport
import app.hop.transport.wifiaware.WifiAwareTransport
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The [HopController] the app runs on: the mesh runtime, the transports and the
 * stored state behind the UI.
 *
 * Controller backed by the real mesh: one `MeshRuntime` over Wi-Fi Aware, Nearby, LAN, BLE and
 * the internet transport, with a BouncyCastle provider. Everything runs on [scope].
 */
class RealController(
    internal val context: Context,
    internal val prefs: AppPrefs,
    private val database: () -> HopDatabase,
) : HopController {

    /**
     * A full name a peer declared about itself, with the createdAt it came with. onFullName
     * compares that time to drop older copies. The name may be null when the peer sent an empty or
     * cleared one.
     */
    private class FullName(val name: String?, val at: Long)

    private companion object {
        private const val TAG = "HopController"
        private const val LOG_TAG = "HopLog"
        /**
         * A raw action string for LE Audio connection changes. watchRadios adds it beside the A2DP
         * and headset actions, and it only causes updateBtAudio to run.
         */
        private const val ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED =
            "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED"
        /**
         * KEY_LEGACY_REVIEWED, KEY_DATA_LOSS and KEY_UNREADABLE_LAUNCHES live in the plain
         * "hop_recovery" prefs. KEY_FULL_NAME, KEY_MY_SOS and KEY_REVERIFY are read from the
         * sealed prefs. KEY_MY_SOS is also the key in the plaintext "hop_sos" store that
         * restoreMySos migrates from.
         */
        private const val KEY_LEGACY_REVIEWED = "legacyVerifiedReviewed"
        private const val KEY_FULL_NAME = "fullName"
        private const val KEY_MY_SOS = "mySos"
        private const val KEY_UNREADABLE_LAUNCHES = "unreadableKeyLaunches"
        private const val KEY_REVERIFY = "reverify"
        private const val KEY_DATA_LOSS = "dataLoss"
        /** Presence cadence. */
        private const val PRESENCE_EVERY_SEC = 300L
        /**
         * importNow rejects longer text before waiting for the runtime. For example, a
         * 5000-character paste returns a NotHop problem at once.
         */
        private const val MAX_CODE_TEXT = 4096
        /** How long a contact counts as online after it was last heard from. */
        private const val ONLINE_FOR_MS = 660_000L
        /**
         * FRESH_RELAY_LINK_MS is the argument to internet.redial on a redial plan. The next two
         * values are the quiet and timeout arguments of rt.probeLinks, limited to INTERNET links,
         * in recoverNow.
         */
        private const val FRESH_RELAY_LINK_MS = 1_000L
        private const val RELAY_PROBE_QUIET_MS = 15_000L
        private const val RELAY_PROBE_TIMEOUT_MS = 10_000L
        /** A send parked longer than this counts as urgent. */
        private const val URGENT_PENDING_MS = 10 * 60 * 1000L
    }

    /**
     * One crypto provider is shared by IdentityStore, the runtime, PartnerFeature, VoiceRooms and
     * the profile-card checks in restore.
     */
    private val crypto = BouncyCastleCrypto()
    /**
     * Assigned only in openLocalData. identityOrNull and the isInitialized checks in renewNow and
     * pairPartner guard the code that can run before start has finished.
     */
    private lateinit var identity: IdentityKeys

    /**
     * Flipped by checkBattery. While it or systemSaver is set, effectiveProfile forces
     * BATTERY_SAVER whatever the user picked.
     */
    @Volatile private var autoSaving = false
    /** Ostatni % baterii; poziom naładowania baterii dołączany do wysyłanego SOS. */
    private var batteryPct: Int? = null
    /**
     * Kept so that bluetoothTick can ask the BLE transport for its diagnostics lines. When it is
     * null, those diagnostics read "ble: not created".
     */
    @Volatile private var bleTransport: BleTransport? = null
    /**
     * The text of the last dial outcome, set by onDial and copied into the published state.
     */
    @Volatile internal var connectStatus: String? = null
    /**
     * Assigned by openLocalData before restore runs. messageImage checks isInitialized so that it
     * can be called before start has opened the database.
     */
    internal lateinit var db: HopDatabase
    // Last default-network handle and blocked status, written from the
    // network callback and read anywhere.
    @Volatile private var defaultNetwork: Long? = null
    /** Dzienny licznik osiągnął limit w MB; zdejmowane, gdy licznik się wyzeruje następnego dnia. */
    private var hubPaused = false
    /**
     * Incremented each time a peer verifies through our code, and published as part of the state.
     */
    private var inviteEpoch = 0
    internal var lan: LanTransport? = null
    /**
     * Epoch seconds of the last publish that saw a direct peer. Zero means none has been seen
     * since start. It decides between SEARCHING and NOBODY.
     */
    private var lastPeerSeen = 0L
    /**
     * lastPresenceSec and presenceLinkUp below pace presenceTick: presence is sent at once when
     * the internet link comes up, then at most every PRESENCE_EVERY_SEC seconds.
     */
    private var lastPresenceSec = 0L
    /**
     * Remembers the last internet problem that was logged, so publish logs each new problem once
     * rather than on every rebuild.
     */
    private var lastProblem: String? = null
    @Volatile private var lastRecovery: String? = null
    /**
     * Given to RenewPolicy.due to space out renewal attempts. It is cleared after a successful
     * renewal and before a manual one, so the next check is not held back.
     */
    private var lastRenewAttempt: Long? = null
    @Volatile private var nearbyTransport: NearbyTransport? = null
    /**
     * Updated by the default-network callback. Only a change from blocked to unblocked triggers a
     * recovery.
     */
    @Volatile private var networkBlocked = false
    private var newBroadcasts = false
    /**
     * Called with each new notification from whatever code raises it. The controller does not post
     * it to the main thread.
     */
    @Volatile var notifier: ((HopNotification) -> Unit)? = null
    /**
     * Called once pushTick has dropped a pending unregistration from the engine.
     */
    @Volatile var onPushUnregisterSent: (() -> Unit)? = null
    // otwarty czat
    internal var openChat: String? = null
    private var presenceLinkUp = false
    /**
     * The push registration handed to every engine in applyPolicies. A value with register set to
     * false is an unregistration still waiting to go out in pushTick.
     */
    @Volatile private var pushReg: PushRegisterPayload? = null
    /**
     * The last renewal problem shown on the partner account screen. Success clears it, and so do
     * removal, suspension and unpairing.
     */
    private var renewProblem: PairProblem? = null
    /**
     * True while a renewal request is in flight. renewNow and partnerTick use it so that only one
     * request runs at a time.
     */
    private var renewing = false
    /**
     * Null until start has built and configured the runtime. Most operations return early, queue
     * their work or report NotReady while it is null.
     */
    @Volatile internal var runtime: MeshRuntime? = null
    /** Full name read from the sealed prefs. Null until loaded. */
    internal var selfFullName: String? = null
    /**
     * Counts SOS alarms raised since markSosSeen last reset it to zero.
     */
    private var unseenSos = 0

    // One worker thread serializes everything launched on this scope.
    // The SupervisorJob keeps one failed launch from cancelling the others.
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1) +
            CoroutineExceptionHandler { _, e -> Log.e(TAG, "coroutine failed", e) },
    )

    /**
     * Results of import, send and pairing are posted here, so their callbacks run on the UI
     * thread.
     */
    internal val main = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(HopUiState())
    override val state: StateFlow<HopUiState> = _state

    /**
     * The mesh settings, loaded from the prefs at start and replaced as a whole by updateSettings.
     * They are read by policy lambdas that the engine holds.
     */
    @Volatile internal var settings = MeshSettings()

    /**
     * Set once by start. recover and the read-gate callback do nothing until it is set.
     */
    private var started = false

    /**
     * Read once at start, then kept current by checkSystemSaver when the power-save broadcast
     * arrives.
     */
    @Volatile private var systemSaver = false

    // Whenever the read state changes while running, catch up on the worker thread.
    private val gate = ReadGate {
        // The gate's callback does no work itself. It schedules refreshOpenChat and a publish on
        // the worker scope, and only once start has run.
        if (started) {
            onThread { onThreadThenPublish { refreshOpenChat() } }
        }
    }

    /**
     * Both flags are stored in the gate, so setting either one can fire the catch-up callback
     * above.
     */
    var uiVisible: Boolean by gate::visible

    var uiLocked: Boolean by gate::locked

    /**
     * Derived by the gate from the two flags. It decides whether a message in the open chat is
     * read at once and whether a connection is shown in the app or sent as a notification.
     */
    internal val looking: Boolean
        get() = gate.looking

    /**
     * Holds all conversations in memory. Rows in the database mirror it: saveNewMessage and
     * saveState write each change, and removals delete the rows as well.
     */
    internal val chats = ChatStore()
    /**
     * Unread counts per peer. saveContact writes them into the contact row, and restore loads only
     * counts above zero.
     */
    private val unread = HashMap<String, Int>()
    // Message ids a read receipt was already sent for.
    private val readSent = HashSet<String>()

    // The user's trust tiers, one set each; [blocked] overlays the others.
    internal val accepted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Concurrent sets, since the policy lambdas installed in applyPolicies read them from inside
     * the engine.
     */
    internal val blocked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val verified: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Keys the user entered by hand.
    private val pasted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Peers whose verification is complete in both directions.
    internal val mutual = HashSet<String>()

    /**
     * Each entry is (key, viaInternet, hiddenFromUs), as destructured in nearbyTick.
     */
    private var meshNodes: List<Triple<String, Boolean, Boolean>> = emptyList()
    /**
     * Nicknames the user set. They are shown only while namesTrusted holds for that key.
     */
    internal val nicknames = HashMap<String, String>()
    /**
     * Peers the user hides from. They are left out of presence and SOS recipients, and
     * withdrawFullName uses this set.
     */
    internal val hiddenFrom: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // Nearby peers the user muted on the map.
    internal val nearbyMuted = HashSet<String>()
    /**
     * Built with the construction time in milliseconds. Together with nearbyMuted it decides which
     * friends are announced in nearbyTick.
     */
    private val nearby = NearbyFriends(System.currentTimeMillis())
    /**
     * Lazy, so its private prefs file is opened only when a developer test is used.
     */
    private val devTest: DevTestRunner by lazy {
        DevTestRunner(context.getSharedPreferences("hop_devtest", Context.MODE_PRIVATE))
    }
    /**
     * The milliseconds when the user first verified a key in person. It is written and restored
     * only while that key is verified.
     */
    private val verifiedAt = HashMap<String, Long>()
    // Self-declared full names by key, with when they were learned.
    private val fullNames = HashMap<String, FullName>()
    /**
     * The in-app connection cards. A card is added on a scan, then confirmed or forgotten by later
     * events and calls.
     */
    private val celebrations = Connections()
    /** Contacts this device has written to. */
    @Volatile private var wroteTo: Set<String> = emptySet()
    /**
     * Send failures by packet id, taken by [sendNow] when a send leaves no
     * outgoing record.
     * A LinkedHashMap keeps failures in the order they were first added.
     */
    private val pendingFailures = LinkedHashMap<String, SendFailure>()

    // Signed profile cards learned from peers.
    internal val profiles = ConcurrentHashMap<String, ProfileCard>()
    /**
     * Broadcasts received and sent, kept in memory only. sweepExpired drops expired ones, and
     * visible(now) filters what publish shows.
     */
    private val broadcasts = BroadcastLog()
    /**
     * The internet transport is in the runtime's transport list, not wrapped. The controller also
     * reads its connected flag, problem and byte counter directly and redials it.
     */
    private val internet = InternetTransport()
    /**
     * Remembers which transports were usable, so checkTransports reacts only to ones that have
     * newly become usable.
     */
    private val transportWatch = TransportWatch()
    // Decides what each recovery [LinkRecovery.Trigger] should do; this class
    // only executes the resulting [LinkRecovery.Plan] against the runtime.
    private val linkRecovery = LinkRecovery()
    // One status line per transport, rebuilt by [checkHealth].
    @Volatile private var transportHealth: List<String> = emptyList()
    /**
     * Diagnostics lines rebuilt by bluetoothTick and published in the developer stats.
     */
    @Volatile private var bluetoothDiag: List<String> = emptyList()
    /** The Bluetooth audio state, compared to log only when it changes. */
    @Volatile private var btAudio = BluetoothCoexistence.Audio()
    /** The radio's own display name, watched for changes. */
    private val adapterName = BluetoothCoexistence.NameWatch()
    /**
     * The predicate tells the board whether an alarm's sender is a contact, read from the trust
     * sets at that moment.
     */
    private val sosBoard = SosBoard { trustOf(it.hex()).isContact }
    /**
     * Location fixes arrive through this callback and are handed to reportSosFix on the worker
     * scope.
     */
    private val tracker = SosTracker(context, scope) { fix ->
        onThread { reportSosFix(fix) }
    }
    /**
     * Lazy, so the sealed store is opened on first use rather than while the controller is being
     * built.
     */
    internal val sealed: SealedPrefs by lazy { SealedPrefs.android(context) }
    /**
     * The in-app log. addLog keeps at most 200 lines, and publish shows the newest 80 with the
     * newest first.
     */
    private val log = ArrayDeque<String>()
    /**
     * Konto partnera: stan na urządzeniu + drogi do serwera partnerów.
     * sealed is passed as a lambda so the lazy prefs are not opened while the controller is being
     * built.
     */
    private val partner = PartnerFeature(context, prefs, { sealed }, crypto, scope) { update ->
        scope.launch { addPartnerLog(update) }
    }
    /**
     * Partner certificates, lapses and names by node key. publish rebuilds it, and authorOf and
     * notificationName read it between publishes.
     */
    internal var partnerView = PartnerView()
    /**
     * The friend set last given to the engine. applyPolicies hands it to engines created after
     * syncFriends ran.
     */
    @Volatile private var friendIds: Set<NodeId> = emptySet()
    // Peers currently reachable in the mesh; presence is only sent to these.
    @Volatile private var inMesh: Set<String> = emptySet()
    /**
     * The subset of inMesh that is reached without the internet. The developer test's inMesh check
     * reads it.
     */
    @Volatile private var overMesh: Set<String> = emptySet()
    /**
     * NONE unless openLocalData found a start-over recorded in the recovery prefs. dismissDataLoss
     * resets it.
     */
    @Volatile private var dataLoss = DataLoss.NONE
    /**
     * Keys still to be scanned again after the legacy review. The list is filtered against the
     * current trust sets on every start and every publish.
     */
    private var reverify: List<String> = emptyList()
    /**
     * Epoch seconds of construction. publish waits 60 seconds after it before reporting NOBODY
     * when no peer has ever been seen.
     */
    private val startedAt = now()
    /**
     * Because it is lazy, it reads voiceHooks only on first use, after the constructor has run,
     * even though voiceHooks is declared further down.
     */
    val voice: VoiceRooms by lazy { VoiceRooms(context, crypto, voiceHooks) }
    @Volatile internal var voiceAuthors: Map<String, Author> = emptyMap()
    /**
     * Extra room entries merged into the published rooms, partner certificates and name keys.
     */
    @Volatile private var debugRooms: List<VoiceRoomInfo> = emptyList()
    private val voiceHooks = RealControllerVoiceHooks(this)
    // Broadcasts requested before the runtime started: text and lifetime in minutes.
    /** Komunikaty wstrzymane podczas uruchamiania, wysyłane w [flushQueued]. */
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
        // The in-memory value changes first and always. Only non-queued states are written, and
        // only once restoring has begun. A queued SOS is therefore lost if the process ends before
        // start flushes it.
        mySos = value
        if (value?.queued == true) return
        if (!sosRestored) return
        // A write that fails or throws only logs a warning. The in-memory SOS stays as set and the
        // next change tries to write again.
        if (!runCatching { sealed.write(KEY_MY_SOS, value?.let { MySosCodec.encode(it) }) }.getOrDefault(false)) {
            Log.w(TAG, "could not save the SOS state")
        }
    }

    /**
     * The plaintext store that restoreMySos migrates from and then clears. The start-over path
     * clears it as well.
     */
    private val legacySosStore: SharedPreferences
        get() = context.getSharedPreferences("hop_sos", Context.MODE_PRIVATE)

    // -------------------------------------------------------- names and trust

    private fun now() = System.currentTimeMillis() / 1000

    /**
     * The same lowercase hex form is used as the key of every map and set in this class.
     */
    private fun keyOf(id: NodeId): String = id.hex()

    // Hidden and unknown cards show only the first four hex digits of the key.
    private fun cardName(key: String): String =
        profiles[key]?.let { if (it.hidden) tr("Ukryty {0}", key.take(4)) else it.displayName }
            ?: tr("Nieznany {0}", key.take(4))

    /**
     * Any of the three trust tiers counts, and blocking does not remove a key from them. Callers
     * that need unblocked keys test blocked separately.
     */
    private fun isContactKey(key: String) =
        key in verified || key in accepted || key in pasted

    /** The ladder of [ContactNames]: card, nickname, full name. */
    private fun namesOf(key: String) = ContactNames.shown(
        cardName = cardName(key),
        nickname = nicknames[key],
        fullName = fullNames[key]?.name,
        verified = namesTrusted(key),
    )

    // A self-declared name is trusted only for a verified, unblocked key.
    internal fun namesTrusted(key: String) = key in verified && key !in blocked

    /** The name this key wears on screen — the top rung of [namesOf]. */
    internal fun nameOf(key: String): String = namesOf(key).primary

    // ------------------------------------------------------------ mesh config

    /** Battery saver wins whenever automatic or system saving is on. */
    private fun effectiveProfile() =
        if (autoSaving || systemSaver) {
            // For example, with settings.battery set to a performance profile and the phone at 12%
            // unplugged with auto saving on, the engine still gets BATTERY_SAVER.
            BatteryProfile.BATTERY_SAVER
        } else {
            settings.battery
        }

    /**
     * Starts from the preset of the effective profile, not of s.battery, then applies the user's
     * relay switch and the build's partner roots.
     */
    private fun configFor(s: MeshSettings) =
        MeshConfig.forProfile(effectiveProfile())
            .copy(
                relayEnabled = s.relay,
                partnerRoots = BuildTrust.partnerRoots,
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
        // The lookalike check compares a claimed name against other known keys. Contacts are
        // checked only against verified keys, while others are checked against verified plus
        // accepted keys.
        val t = trustOf(key)
        val node = NodeId.fromHex(key)
        return Author.of(
            trust = t,
            contactName = nameOf(key),
            claimed = claim,
            fingerprint = node.fingerprint(),
            lookalike = { name ->
                lookalike(key, name, if (t.isContact) verified else verified + accepted)
            },
            partner = partnerView.certs[key],
            partnerNames = partnerView.names,
        )
    }

    /**
     * The title a notification puts on a message from [key]: the partner name, then a flagged
     * impostor claim, then the usual name.
     */
    private fun notificationName(key: String): String {
        // A partner certificate name wins. Next comes a non-contact's card name that resembles a
        // partner name, marked as unverified. Otherwise the usual shown name is used.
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
            // Only a visible card is checked. When PartnerNames reports mimicry, the name with the
            // mimicry stripped is used, and if nothing is left, a generic hidden label is used
            // instead.
            profiles[key]?.takeIf { !it.hidden }?.displayName
                ?.let { name ->
                    val warning = PartnerNames.warning(name, partnerView.names) ?: return@let null
                    if (warning.mimicry) PartnerNames.stripMimicry(name).ifEmpty { tr("Ukryty") } else name
                }
        }

    /** Name of another known, unblocked sender whose folded name matches [name], if any. */
    private fun lookalike(key: String, name: String, among: Set<String>): String? {
        // Names are compared after Author.fold. A claim that folds to an empty string never
        // matches anything.
        val folded = Author.fold(name)
        if (folded.isEmpty()) return null
        // The key itself and blocked keys are skipped. A key matches through its visible card name
        // or through its shown name, and the first match in the set's iteration order is returned.
        val match = among.firstOrNull { other ->
            other != key && other !in blocked && (
                profiles[other]?.let { card -> !card.hidden && Author.fold(card.displayName) == folded } == true ||
                    Author.fold(nameOf(other)) == folded
                )
        }
        return match?.let { nameOf(it) }
    }

    internal fun checkBattery() {
        // Passing a null receiver returns the sticky battery intent without registering anything.
        // Null or invalid extras leave the saver state unchanged.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val level = intent.getIntExtra("level", -1)
        val scale = intent.getIntExtra("scale", -1)
        if (level < 0 || scale <= 0) return
        // Integer percent. For example, level 45 with scale 50 gives 90.
        val pct = level * 100 / scale
        val plugged = intent.getIntExtra("plugged", 0) != 0
        batteryPct = pct
        // Włączone przy ≤15%, wyłączane dopiero od 20%, żeby nie migało na granicy.
        val saving = prefs.state.value.autoSaver && !plugged && (pct <= 15 || autoSaving && pct < 20)
        if (saving != autoSaving) {
            autoSaving = saving
            addLog(
                if (saving) "bateria $pct% → automatyczne oszczędzanie"
                else "bateria $pct% → profil ${settings.battery}",
            )
            // The runtime is reconfigured only when the saving state actually flips, not on every
            // battery reading.
            applyProfile()
        }
    }

    internal fun checkSystemSaver() {
        // A missing PowerManager counts as "not in power-save mode".
        val saver = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        if (saver == systemSaver) return
        systemSaver = saver
        addLog(
            if (saver) "systemowe oszczędzanie baterii → profil oszczędzania"
            else "systemowe oszczędzanie wyłączone → profil ${settings.battery}",
        )
        applyProfile()
    }

    private fun applyProfile() {
        // Without a runtime this is a no-op. start reads effectiveProfile itself when it builds
        // the runtime.
        val runtime = this.runtime ?: return
        runtime.setProfile(effectiveProfile())
        runtime.reconfigure(configFor(settings), effectiveProfile())
    }

    private fun hubActive(): Boolean {
        val ui = prefs.state.value
        // Bridging for others needs the hub switch, the ALWAYS internet mode, and today's data
        // limit not yet reached.
        return ui.hub && ui.internetMode == InternetMode.ALWAYS && !hubPaused
    }

    internal suspend fun syncInternet() {
        val ui = prefs.state.value
        val sos = mySos
        // A live SOS is one that exists and has not been cancelled.
        val sosLive = sos != null && sos.cancelledAtSec == null
        val useInternet = when (ui.internetMode) {
            InternetMode.OFF -> false
            InternetMode.SOS_ONLY -> sosLive
            InternetMode.ALWAYS -> true
        }
        // The relay is parsed only when the internet is wanted. update(null) is also what happens
        // when no relay is set or it does not parse. For example, SOS_ONLY with a cancelled SOS
        // gives null.
        internet.update(if (useInternet) ui.relay?.let { InternetTransport.Relay.parse(it) } else null)
        val hubActive = hubActive()
        val internetFirst = ui.internetMode == InternetMode.ALWAYS
        // Both engine flags are set in one call on the engine's thread, and only when a runtime
        // exists.
        runtime?.call {
            it.setInternetBridge(hubActive)
            it.setInternetFirst(internetFirst)
        }
    }

    internal suspend fun countInternet() {
        // The bytes counted since the last call are taken and the counter is reset to zero, so
        // each byte is added to the daily total once.
        val bytes = internet.bytes.getAndSet(0L)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        // It writes on a new day even when no bytes moved, so the stored day and total start over
        // from zero.
        if (bytes > 0L || prefs.state.value.internetDay != today) {
            prefs.update {
                it.copy(
                    internetDay = today,
                    internetBytes = (if (it.internetDay == today) it.internetBytes else 0L) + bytes,
                )
            }
        }
        // The limit is in mebibytes. For example, a limit of 100 gives 104,857,600 bytes.
        val capped = prefs.state.value.internetBytes >= prefs.state.value.hubLimitMb * 1048576L
        if (capped != hubPaused) {
            hubPaused = capped
            if (capped) {
                addLog("Most: dzienny limit danych osiągnięty — przenoszę już tylko własne wiadomości")
            }
            // The hub flags change only when the capped state flips, and syncInternet then pushes
            // them to the engine.
            syncInternet()
        }
    }

    internal fun applyPolicies(e: MeshEngine) {
        // Runs for every engine the runtime creates, so each new engine gets every policy and
        // imported card again. The lambdas read the current sets each time they are called.
        e.setAcceptPrivateMessage { sender ->
            Relations.acceptPrivate(keyOf(sender), blocked, verified, accepted, wroteTo, settings.strangers)
        }
        for (key in blocked) e.setBlocked(NodeId.fromHex(key), true)
        e.setInternetBridge(hubActive())
        e.setInternetFirst(prefs.state.value.internetMode == InternetMode.ALWAYS)
        e.setPushRegistration(pushReg)
        e.setFriends(friendIds)
        e.setHiddenFromStrangers(settings.hidden)
        e.setTrustOf { id -> trustOf(keyOf(id)) }
        for (card in profiles.values) e.importProfile(card)
    }

    /**
     * keyGivenUp is the flag from the start loop. Once it is true, an unreadable vault key is
     * turned into a lost key, which makes StartOver discard the data and create new data.
     */
    private fun openLocalData(keyGivenUp: Boolean) {
        // Once the key has been given up on, an unreadable key counts as lost and triggers starting over.
        fun <T> unreadableAsLost(open: () -> T): T = try {
            open()
        } catch (e: VaultKeyUnreadableException) {
            if (keyGivenUp) throw VaultKeyLostException("key unreadable on 3 launches", e)
            throw e
        }

        // The three arguments are open, discard and create. Discarding the identity also drops the
        // database and both stored copies of the SOS, because they belong to the old identity.
        val identityResult = StartOver.openOrCreate(
            { unreadableAsLost { IdentityStore.load(context, crypto) } },
            {
                IdentityStore.discard(context)
                HopDatabase.discard(context)
                sealed.write(KEY_MY_SOS, null)
                legacySosStore.edit().clear().commit()
            },
            { IdentityStore.create(context, crypto) },
        )
        identity = identityResult.value
        // The same database function is used to open and to create. Discarding it keeps the
        // identity.
        val dataResult = StartOver.openOrCreate(
            { unreadableAsLost(database) },
            { HopDatabase.discard(context) },
            database,
        )
        db = dataResult.value
        // Losing the identity takes precedence over losing data when both started over.
        val loss = when {
            identityResult.startedOver -> DataLoss.IDENTITY
            dataResult.startedOver -> DataLoss.DATA
            else -> null
        }
        if (loss != null) {
            Log.w(TAG, "sealed local data unreadable on this phone: started over ($loss)")
            // commit writes at once, so the notice survives if the process ends right after a
            // start-over.
            recovery.edit().putString(KEY_DATA_LOSS, loss.name).commit()
        }
        // The flag is read back on every start, so an earlier loss stays shown until
        // dismissDataLoss removes it.
        dataLoss = recovery.getString(KEY_DATA_LOSS, null)
            ?.let { name -> DataLoss.entries.firstOrNull { it.name == name } }
            ?: DataLoss.NONE
    }

    private val recovery: SharedPreferences
        get() = context.getSharedPreferences("hop_recovery", Context.MODE_PRIVATE)

    /**
     * Clears the in-memory flag and the stored one on the worker scope.
     */
    override fun dismissDataLoss() {
        onThread {
            dataLoss = DataLoss.NONE
            recovery.edit().remove(KEY_DATA_LOSS).commit()
        }
    }

    private fun restoreMySos() {
        // Unavailable means the sealed store could not be read at the moment. The stored SOS is
        // left untouched for a later start.
        when (val read = sealed.read(KEY_MY_SOS)) {
            is SealedPrefs.Read.Value -> {
                val legacy = legacySosStore.getString(KEY_MY_SOS, null)
                // The sealed copy wins, and the legacy plaintext copy is used only when there is
                // no sealed text.
                val sos = MySosCodec.decode(read.text ?: legacy)
                if (sos == null) {
                    // When neither copy decodes, the legacy copy is cleared and no SOS is
                    // restored.
                    if (legacy != null) legacySosStore.edit().clear().commit()
                    return
                }
                // Since sosRestored is already true, this also writes the sealed copy. That is why
                // the next check can find it.
                setMySos(sos)
                // The legacy plaintext copy goes only once the sealed copy is readable.
                if (legacy != null && (sealed.read(KEY_MY_SOS) as? SealedPrefs.Read.Value)?.text != null) {
                    legacySosStore.edit().clear().commit()
                }
                // Location tracking resumes only for a live SOS that was sharing location,
                // starting from the last known position.
                if (sos.cancelledAtSec == null && sos.sharing) {
                    tracker.start(sos.location, sos.locatedAtMs)
                }
                addLog(
                    "przywrócono własny SOS ${sos.id.take(8)}" +
                        (if (sos.cancelledAtSec != null) " (odwołany)" else ""),
                )
            }
            SealedPrefs.Read.Unavailable -> addLog("zapisany własny SOS chwilowo nieczytelny")
        }
    }

    /**
     * Clears the list in memory and deletes its sealed copy.
     */
    override fun dismissReverify() {
        onThread {
            reverify = emptyList()
            sealed.write(KEY_REVERIFY, null)
        }
    }

    private fun restore() {
        // Rebuilds the trust sets and per-contact maps from the contact rows. Constraints the rows
        // may not keep are applied again, such as mutual only with verified and pasted only
        // without verified.
        for (c in db.app().contacts()) {
            if (c.verified) this.verified += c.key
            if (c.pasted && !c.verified) pasted += c.key
            if (c.accepted) this.accepted += c.key
            if (c.blocked) this.blocked += c.key
            if (c.mutual && c.verified) this.mutual += c.key
            c.nickname?.let { nicknames[c.key] = it }
            if (c.hiddenFrom) hiddenFrom += c.key
            if (c.nearbyMuted) this.nearbyMuted += c.key
            c.verifiedAt?.takeIf { c.verified }?.let { verifiedAt[c.key] = it }
            if (c.fullName != null || c.fullNameAt > 0) {
                fullNames[c.key] = FullName(c.fullName, c.fullNameAt)
            }
            if (c.unread > 0) unread[c.key] = c.unread
            c.card?.let {
                // A card that fails to decode or fails the signature check is silently left out of
                // profiles, while the rest of the row still loads.
                runCatching { ProfileCard.decode(it) }.getOrNull()
                    ?.takeIf { crypto.verifyProfile(it) }?.let { profiles[c.key] = it }
            }
        }
        // Only message metadata is loaded. An image is read separately by id through messageImage.
        for (m in db.app().messageMeta()) {
            chats.add(
                m.peer,
                ChatItem(
                    id = m.id,
                    outgoing = m.outgoing,
                    text = m.text,
                    atSec = m.atSec,
                    status = m.status?.let { runCatching { MessageStatus.valueOf(it) }.getOrNull() },
                    statusAtSec = m.statusAtSec,
                    expiresAtSec = m.expiresAtSec,
                    hops = m.hops,
                    kind = runCatching {
                        // An unknown kind name falls back to TEXT, and an unknown status or
                        // failure name becomes null.
                        app.hop.core.model.ChatContentKind.valueOf(m.kind)
                    }.getOrDefault(app.hop.core.model.ChatContentKind.TEXT),
                    replyToId = m.replyToId,
                    replyPreview = m.replyPreview,
                    deleteAtSec = m.deleteAtSec,
                    disappearAfterReadSec = m.disappearAfterReadSec,
                    hasImage = m.hasImage,
                    failure = m.failure?.let { f ->
                        app.hop.core.crypto.SendFailure.values().firstOrNull { it.name == f }
                    },
                    sentAtSec = m.sentAtSec ?: m.atSec,
                ),
            )
            // Receipts already sent are remembered, so markRead does not send them again after a
            // restart.
            if (m.readSent) readSent += m.id
        }
        // Computed from the restored chats, so isRequest and the private-message policy are right
        // before the engine starts.
        wroteTo = chats.wroteTo()
        reviewLegacyVerified()
    }

    /** Jednorazowy przegląd kontaktów zweryfikowanych w starszych wersjach,
     *  potem wczytanie listy kontaktów do ponownego zeskanowania. */
    private fun reviewLegacyVerified() {
        // Runs only until it succeeds once. The reverify list below is reloaded on every start.
        if (!recovery.getBoolean(KEY_LEGACY_REVIEWED, false)) {
            val review = LegacyVerified.review(verified, pasted)
            // If the list cannot be saved, the review stops before changing any set and before
            // setting the flag, so the next start tries it again.
            if (review.legacy.isNotEmpty() &&
                !sealed.write(KEY_REVERIFY, review.legacy.joinToString("\n")) ) {
                android.util.Log.w(TAG, "could not save the re-verification list; trying again at the next start"); return
            }
            // Legacy keys drop out of verified. Per the review they may move to pasted, and each
            // one is saved so the database agrees.
            verified.retainAll(review.verified)
            pasted += review.pasted
            review.legacy.forEach { saveContact(it) }
            recovery.edit().putBoolean(KEY_LEGACY_REVIEWED, true).commit()
            if (review.legacy.isNotEmpty()) addLog("kontakty zweryfikowane przed 1.0.0 (16): ${review.legacy.size} — do ponownego zeskanowania")
        }
        val rv = (sealed.read(KEY_REVERIFY) as? SealedPrefs.Read.Value)?.text.orEmpty()
        // Keys verified again since the review drop out of the list. Blank lines are skipped.
        reverify = rv.lines().filter { it.isNotBlank() && it !in verified }
    }

    internal fun saveContact(key: String) {
        // Writes a full row built from every in-memory structure, so callers only change memory
        // and call this. mutual and verifiedAt are stored only while the key is verified.
        val f = fullNames[key]
        db.app().upsertContact(ContactRow(
            key, profiles[key]?.encode(), verified.contains(key), accepted.contains(key),
            blocked.contains(key), unread[key] ?: 0, pasted.contains(key),
            mutual.contains(key) && verified.contains(key),
            nicknames[key], f?.name, f?.at ?: 0L,
            hiddenFrom.contains(key),
            verifiedAt[key]?.takeIf { key in verified },
            nearbyMuted.contains(key),
        ))
    }
    private fun saveNewMessage(peer: String, m: ChatItem) {
        // A full insert that includes the image bytes. It is used once, when a message first
        // appears.
        db.app().upsertMessage(MessageRow(m.id, peer, m.outgoing, m.text, m.atSec, m.status?.name,
            m.statusAtSec, m.expiresAtSec, m.hops, readSent.contains(m.id),
            m.kind.name, m.image, m.replyToId, m.replyPreview, m.deleteAtSec,
            m.disappearAfterReadSec, m.failure?.name, m.sentAtSec))
    }
    /** Zmiana statusu istniejącej wiadomości — tylko mały UPDATE. */
    private fun saveState(m: ChatItem) {
        db.app().updateMessageState(m.id, m.status?.name, m.statusAtSec,
            m.expiresAtSec, readSent.contains(m.id), m.deleteAtSec, m.failure?.name)
    }

    private fun updateMessage(peer: String, id: String, change: (ChatItem) -> ChatItem) {
        // Nothing is written when the store has no such message.
        chats.update(peer, id, change)?.let { saveState(it) }
    }

    /** Usuwa wiadomości, którym minął czas usunięcia (deleteAtSec). */
    internal fun sweepExpired() {
        val now = now()
        // Broadcasts and messages with deleteAtSec at or before now are removed from memory and
        // from the database, together with their read-receipt marks.
        broadcasts.sweep(now)
        for ((_, item) in chats.removeWhere { it.deleteAtSec.let { d -> d != null && d <= now } }) {
            db.app().deleteMessage(item.id)
            readSent.remove(item.id)
        }
    }

    override fun start() {
        // Later calls return at once, so the runtime and its tasks are built only once.
        if (started) return
        started = true
        scope.launch {
            // Keep retrying to open the local data with a growing delay. After repeated
            // unreadable-key failures the policy may tell it to give up on the old key and set
            // the data up afresh, which is then tried at once.
            var relaunches = recovery.getInt(KEY_UNREADABLE_LAUNCHES, 0)
            // The delay between attempts doubles up to one minute: 2, 4, 8, 16, 32, 60, 60 seconds
            // and so on.
            var delayMs = 2_000L
            var giveUp = false
            var attempts = 0
            while (true) {
                try {
                    openLocalData(giveUp)
                    // Opened: earlier unreadable-key launches no longer count.
                    recovery.edit().remove(KEY_UNREADABLE_LAUNCHES).commit()
                    break
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so cancelling the scope ends the loop instead of
                    // counting as a failed open.
                    throw e
                } catch (e: Exception) {
                    if (e is VaultKeyUnreadableException) {
                        attempts++
                        val (count, reset) = UnreadableKeyPolicy.afterFailure(attempts, relaunches)
                        giveUp = reset
                        // The launch count is stored only at one specific attempt, so each launch
                        // adds to it at most once.
                        if (count != null && attempts == UnreadableKeyPolicy.COUNT_AT_ATTEMPT) {
                            recovery.edit().putInt(KEY_UNREADABLE_LAUNCHES, count).commit()
                        }
                    }
                    Log.w(TAG, "local data not readable yet, retrying in $delayMs ms", e)
                    addLog(
                        "dane lokalne niedostępne (${e.javaClass.simpleName}) — " +
                            "ponawiam za ${delayMs / 1000} s",
                    )
                    // When the policy says to give up, the next attempt runs at once, with
                    // keyGivenUp true, so StartOver takes over.
                    delay(if (giveUp) 0L else delayMs)
                    delayMs = (delayMs * 2).coerceAtMost(60_000L)
                }
            }

            // Settings, sealed prefs and restored trust sets are all in place before the runtime
            // is built, because applyPolicies reads them when the engine is created.
            settings = prefs.state.value.mesh
            // Load the sealed prefs before the mesh starts.
            prefs.loadSealed()
            restore()
            partner.load()
            checkBattery()
            // Battery saver state, read once.
            systemSaver = context.getSystemService(PowerManager::class.java)
                ?.isPowerSaveMode == true
            // A saved static peer that does not parse is dropped by parsePeer, and the LAN
            // transport starts without it.
            val lan = LanTransport(
                context = context,
                staticPeers = listOfNotNull(prefs.state.value.staticPeer?.let(::parsePeer)),
            ).also { this@RealController.lan = it }
            // Every radio transport is wrapped so it can be restarted; the internet transport
            // is added as is.
            val transports = listOf<MeshTransport>(
                WifiAwareTransport(context),
                NearbyTransport(context).also { nearbyTransport = it },
                lan,
                BleTransport(context).also { bleTransport = it },
            ).map { RestartableTransport(it) } + internet

            val rt = MeshRuntime(
                identity = identity,
                displayName = prefs.state.value.displayName.orEmpty(),
                crypto = crypto,
                store = RoomMeshStore(db.mesh()),
                transports = transports,
                config = configFor(settings),
                onEngineCreated = { engine -> applyPolicies(engine) },
            ).also {
                // The profile, full name and status are applied before the runtime is published in
                // the runtime field, so other calls never see it half-configured.
                it.setProfile(effectiveProfile())
                val storedFullName = sealed.read(KEY_FULL_NAME)
                // A sealed value that is missing or unreadable leaves the full name null.
                selfFullName = (storedFullName as? SealedPrefs.Read.Value)?.text?.let(ProfileText::fullName)
                it.setFullName(selfFullName)
                // The profile is updated only when a status is saved. The default name comes from
                // the node id when no display name is set.
                prefs.state.value.status?.let { st ->
                    it.updateProfile(prefs.state.value.displayName ?: MeshEngine.defaultName(identity.nodeId), st)
                }
                runtime = it
            }

            // Hand a paired partner's certificate to the runtime. A problem with it is only
            // logged; the node starts regardless.
            if (partner.partnerApp && partner.account.state == PartnerAccountUi.State.PAIRED) {
                partner.account.cert?.let { cert ->
                    rt.setPartnerCert(cert)?.problem?.let { addLog("certyfikat partnera: $it") }
                }
            }

            // The set of transports usable after start becomes the baseline that checkTransports
            // compares against.
            rt.start()
            transportWatch.started(startedTransports(rt))
            watchRadios()

            // Take the queued SOS before it is restored, then flush it.
            val queuedSos = mySos?.takeIf { it.queued }
            sosRestored = true
            restoreMySos()
            flushQueued(queuedSos)

            // Each long-running task is wrapped by supervise, so one that fails does not take down
            // the others.
            supervise("events") { collectEvents(rt) }
            supervise("internet") { collectPrefs() }
            watchNetwork()
            supervise("loop") { runControllerLoop() }
        }
    }

    /** Runs [task] on [scope] under supervision, named [name]. */
    private fun supervise(name: String, task: suspend () -> Unit) {
        // superviseTask is the top-level supervise function imported under another name, which
        // keeps it apart from this method.
        scope.launch {
            superviseTask(name, task)
        }
    }

    fun recover(trigger: LinkRecovery.Trigger) {
        // Before start it does nothing. Afterwards a failed recovery is only logged, so callbacks
        // can call it freely.
        if (!started) return
        scope.launch {
            try {
                recoverNow(trigger)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "recovery $trigger", e)
            }
        }
    }

    /**
     * Runs one recovery step for [trigger]: redial, probe or kick the relay,
     * refresh the LAN socket, check the transports and restart the broken
     * restartable ones, as the [LinkRecovery] plan says. Every non-periodic
     * run is logged and recorded in `lastRecovery`; a periodic run is only
     * logged when it restarted something.
     */
    internal suspend fun recoverNow(trigger: LinkRecovery.Trigger) {
        val rt = runtime ?: return
        val now = System.currentTimeMillis()
        // When LinkRecovery returns no plan for this trigger at this moment, nothing runs.
        val plan = linkRecovery.plan(trigger, now) ?: return
        val passive = trigger == LinkRecovery.Trigger.PERIODIC

        val actions = mutableListOf<String>()
        val relay = internet
        // Relay actions need a mode other than OFF and a configured relay. Within the when, only
        // the first matching action runs.
        if (prefs.state.value.internetMode != InternetMode.OFF && relay.relay != null) {
            when {
                plan.redialRelay -> {
                    relay.redial(FRESH_RELAY_LINK_MS)
                    actions += "relay redial"
                }
                relay.connected && plan.probeRelay -> {
                    // Only INTERNET links are probed, and an action is recorded only when at least
                    // one probe was sent.
                    if (rt.probeLinks(RELAY_PROBE_QUIET_MS, RELAY_PROBE_TIMEOUT_MS) { it == TransportKind.INTERNET } > 0) {
                        actions += "relay probe"
                    }
                }
                // Not connected: dial right away instead of waiting.
                !relay.connected && plan.kickRelay -> {
                    relay.kick()
                    actions += "relay dial now"
                }
            }
        }
        if (plan.refreshLan) {
            lan?.refresh()
            actions += "lan refresh"
        }
        if (plan.checkRadios) {
            checkTransports()
            val restarted = checkHealth(rt, now)
            if (restarted.isNotEmpty()) actions += "restart ${restarted.joinToString(", ")}"
        }
        // A periodic run that did nothing is not reported.
        if (passive && actions.isEmpty()) return

        // A non-periodic run that did nothing is still reported, with the summary saying that
        // everything works.
        val summary = actions.ifEmpty { listOf("wszystko dzia\u0142a") }.joinToString(", ")
        val line = "odzyskiwanie ($trigger): $summary"
        lastRecovery = "${timeLabel(now())} $line"
        if (passive) {
            // Periodic runs only reach the in-app log when they restarted a transport.
            if (actions.any { it.startsWith("restart") }) addLog(line)
        } else {
            addLog(line)
        }
        Log.i(TAG, line)
    }

    /**
     * Asks every transport for its health, restarts the running restartable
     * ones that are due for a restart, rebuilds [transportHealth] and returns
     * the ids of the restarted transports.
     */
    private suspend fun checkHealth(rt: MeshRuntime, now: Long): List<String> {
        // Health is gathered on the engine's thread. A health call that throws counts as broken,
        // and its exception class becomes the detail.
        val results = rt.call { _ ->
            rt.transportManager.transports.map { transport ->
                val health = runCatching { transport.health() }
                    .getOrElse { e -> TransportHealth(false, "health() threw ${e.javaClass.simpleName}") }
                transport to health
            }
        }
        // A transport is restarted only if it is restartable, running, and its inner transport is
        // available, and only when LinkRecovery says a restart is due given its health.
        val sick = results.filter { (transport, health) ->
            transport is RestartableTransport && transport.running && transport.innerAvailable() &&
                linkRecovery.restartDue(transport.id, health.healthy, now)
        }.map { it.first as RestartableTransport }
        if (sick.isNotEmpty()) rt.call { sick.forEach { it.restart() } }
        // An example line: "ble [on BROKEN] rx 12s ago · restarts 2 · <detail>". "off" marks a
        // stopped restartable transport, and the internet transport shows its own detail.
        transportHealth = results.map { (transport, health) ->
            val lastRx = rt.transportManager.activity(transport.id)?.lastRxAt?.takeIf { it > 0L }
            val restarts = linkRecovery.restartCount(transport.id).takeIf { it > 0 }
            val detail = if (transport === internet) internet.detail() else health.detail
            buildString {
                append(transport.id)
                append(" [")
                append(if (transport is RestartableTransport && !transport.running) "off" else "on")
                if (!health.healthy) append(" BROKEN")
                append("] ")
                append(lastRx?.let { "rx ${(now - it) / 1000}s ago" } ?: "rx never")
                if (restarts != null) append(" \u00b7 restarts $restarts")
                append(" \u00b7 ")
                append(detail)
            }
        }
        return sick.map { it.id }
    }

    /**
     * Watches the device default network and starts a recovery when a default
     * network first appears, when it changes, and when background traffic is
     * allowed again after being blocked.
     */
    private fun watchNetwork() {
        // Without a ConnectivityManager nothing is watched. These callbacks run off the worker
        // scope, so they only touch volatile fields and call recover and addLogAsync.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val id = network.networkHandle
                val previous = defaultNetwork
                defaultNetwork = id
                when {
                    // First default network seen.
                    previous == null -> recover(LinkRecovery.Trigger.NETWORK_AVAILABLE)
                    // A different network became the default.
                    previous != id -> {
                        addLogAsync("sie\u0107: zmiana domy\u015blnej sieci")
                        recover(LinkRecovery.Trigger.NETWORK_CHANGED)
                    }
                }
            }

            override fun onLost(network: Network) {
                // Only forget the handle when the remembered default network is lost.
                if (defaultNetwork == network.networkHandle) defaultNetwork = null
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                val wasBlocked = networkBlocked
                networkBlocked = blocked
                // Recover once traffic is unblocked.
                if (wasBlocked && !blocked) {
                    addLogAsync("sie\u0107: system zn\u00f3w pozwala na ruch w tle")
                    recover(LinkRecovery.Trigger.NETWORK_UNBLOCKED)
                }
            }
        }
        try {
            // A failed registration is only logged. Recovery then depends on the other triggers.
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Throwable) {
            Log.w(TAG, "no network callback", e)
        }
    }

    /**
     * Parses a saved peer address. An invalid one is logged and cleared from
     * the prefs, and null is returned.
     */
    private fun parsePeer(stored: String): InetSocketAddress? {
        // The address must pass PeerAddress.parse and also build an InetSocketAddress. An address
        // that throws counts as invalid.
        val parsed = PeerAddress.parse(stored)?.let {
            runCatching { InetSocketAddress(it.host, it.port) }.getOrNull()
        }
        if (parsed == null) {
            Log.w(TAG, "ignoring an invalid saved peer address")
            addLog("zapisany adres w\u0119z\u0142a jest nieprawid\u0142owy — pomini\u0119ty")
            // Drop the invalid address from the saved prefs.
            prefs.update { it.copy(staticPeer = null) }
        }
        return parsed
    }

    /**
     * Meant to run on the worker scope. Callbacks that run elsewhere use addLogAsync. Once 200
     * lines are exceeded, the oldest lines are dropped.
     */
    internal fun addLog(line: String) {
        log.addLast("${timeLabel(now())} $line")
        while (log.size > 200) log.removeFirst()
    }

    internal suspend fun onEvent(e: MeshEvent) {
        when (e) {
            is MeshEvent.MessageReceived -> onMessage(e)
            is MeshEvent.MessageStatusChanged -> {
                // The packet id string is how status events are matched to chat messages.
                val pid = e.packetId.toString()
                val peer = chats.peerOf(pid)
                if (peer == null) {
                    // No chat holds this packet: keep the failure for a later lookup.
                    val failure = e.failure
                    if (failure != null) {
                        pendingFailures[pid] = failure
                        // Bounded: only the latest 64 failures are kept.
                        while (pendingFailures.size > 64) pendingFailures.remove(pendingFailures.keys.first())
                    }
                    return
                }
                // A status event with no failure keeps any earlier failure on the message.
                updateMessage(peer, pid) { m ->
                    val failure = e.failure ?: m.failure
                    // Delete-after-read starts its clock when the message is read.
                    val deleteAt = if (e.status == MessageStatus.READ)
                        // Only the READ status starts the delete-after-read clock. Other statuses
                        // keep the existing deadline.
                        MessageTimer.deleteAfterRead(m.disappearAfterReadSec, m.deleteAtSec, now()) else m.deleteAtSec
                    m.copy(status = e.status, statusAtSec = now(), deleteAtSec = deleteAt, failure = failure)
                }
            }
            is MeshEvent.BroadcastReceived -> {
                // The name on the sender's card is preferred over the display name in the payload.
                val key = keyOf(e.sender); val nm = e.cardName ?: e.payload.displayName
                broadcasts.add(BroadcastItem(
                    id = e.packetId.toString(),
                    author = Author.of(e.senderTrust, nameOf(key), nm, e.fingerprint),
                    authorKey = key, claimed = nm, text = e.payload.text,
                    hops = e.hopCount, atSec = now(),
                    expiresAtSec = e.expiresAt / 1000, mine = false))
                newBroadcasts = true
            }
            is MeshEvent.SosReceived -> {
                // Only a newly raised alarm counts as unseen and notifies. Every other board
                // change only affects what publish shows next.
                when (val change = sosBoard.apply(e)) {
                    is SosBoard.Change.Raised -> {
                        unseenSos += 1
                        val alarm = change.alarm
                        val loc = if (alarm.location == null) "" else tr(" · udostępnia lokalizację")
                        val author = sosAuthor(alarm)
                        notifier?.invoke(HopNotification(
                            kind = HopNotification.Kind.SOS,
                            key = alarm.packetId,
                            title = sosTitle(author),
                            text = (alarm.text ?: tr("Ktoś w pobliżu potrzebuje pomocy ({0} hop)", alarm.hops)) + loc,
                            // Alarms from contacts and private alarms are paged.
                            contactOrPrivate = author.isContact || alarm.private,
                        ))
                    }
                    else -> Unit
                }
            }
            is MeshEvent.ContactVerified -> onContactVerified(e)
            is MeshEvent.VerifyAcknowledged -> onVerifyAcknowledged(e)
            is MeshEvent.FullNameReceived -> onFullName(e)
            is MeshEvent.PartnerLearned -> {
                // Block the node whose partner id the user has blocked.
                if (partner.choices.blocked.containsKey(e.cert.partnerId.hex())) blockNode(keyOf(e.node), true)
            }
            is MeshEvent.Log -> addLog(e.text)
            else -> Unit
        }
        // Every event, handled or not, ends in a full publish.
        publish()
    }

    /** The current invite for display, or null when there is no runtime or the lookup fails. */
    override suspend fun currentInvite(): InviteUi? {
        // A failed invite lookup returns null rather than throwing to the UI.
        val rt = runtime ?: return null
        val invite = runCatching { rt.currentInvite() }.getOrNull() ?: return null
        return InviteUi(invite.link, invite.issuedAt, invite.rotateAt, invite.expiresAt)
    }

    /** The NFC credentials, or null when there is no runtime or the lookup fails. */
    override suspend fun nfcCredentials(): NfcCredentials? {
        val rt = runtime ?: return null
        return runCatching { rt.nfcCredentials() }.getOrNull()
    }

    /**
     * Ties are accepted, so a name with the same createdAt replaces the known one. Rows are
     * written only for contacts and chat peers, while others stay in memory.
     */
    private fun onFullName(e: MeshEvent.FullNameReceived) {
        val key = keyOf(e.sender)
        val known = fullNames[key]
        // Only a name at least as new as the known one is accepted.
        if (known == null || known.at <= e.createdAt) {
            fullNames[key] = FullName(ProfileText.fullName(e.fullName), e.createdAt)
            if (isContactKey(key) || key in chats.peers) saveContact(key)
        }
    }

    private suspend fun onContactVerified(e: MeshEvent.ContactVerified) {
        val key = keyOf(e.sender)
        // An event about our own node is ignored.
        if (key == identity.nodeId.hex()) {
            // Our own node is never added as a contact.
            return
        }
        if (key in blocked) return
        val wasContact = isContactKey(key)
        // Adding the card as an in-person scan makes the key verified and accepted. It is then
        // marked mutual and saved again.
        addContactNow(e.card, scannedInPerson = true)
        mutual += key; saveContact(key)
        // For a verified peer we hide from, the full name is shared again as cleared right after
        // verification.
        withdrawFullName(key)
        inviteEpoch += 1              // our own invite was used
        addLog("${cardName(key)} (${key.take(8)}) zeskanował(a) nasz kod — weryfikacja obustronna")
        val name = nameOf(key)
        // confirm returning true means a pending card for this key is now confirmed, so no second
        // card or notification is added.
        if (celebrations.confirm(key)) return
        if (looking) celebrations.add(key = key, name = name,
            fingerprint = e.fingerprint, kind = Connection.Kind.SCANNED_ME, wasContact = wasContact)
        else notifier?.invoke(HopNotification(HopNotification.Kind.CONNECTED, key,
            tr("Nowa znajomość"), tr("{0} zeskanował(a) Twój kod — jesteście znajomymi", name)))
    }

    private suspend fun onVerifyAcknowledged(e: MeshEvent.VerifyAcknowledged) {
        val key = keyOf(e.owner)
        // A late acknowledgement for a key that is no longer verified is logged and ignored.
        if (key !in verified) { addLog("potwierdzenie od ${key.take(8)}, który nie jest już zweryfikowany — pominięte"); return }
        mutual += key; saveContact(key); withdrawFullName(key); addLog("${cardName(key)} (${key.take(8)}) potwierdził(a) weryfikację")
        // A new CONFIRMED card appears only when no pending one was confirmed and the user is
        // looking.
        if (!celebrations.confirm(key) && looking) celebrations.add(key, nameOf(key), e.owner.fingerprint(), Connection.Kind.CONFIRMED)
    }

    /** Waits up to 40 × 250 ms for the runtime to come up; null if it still isn't there. */
    private suspend fun awaitRuntime(): MeshRuntime? {
        // Waits about ten seconds at most, polling every quarter second.
        repeat(40) {
            runtime?.let { return it }
            delay(250)
        }
        return runtime
    }

    override fun importCode(text: String, scannedInPerson: Boolean, onResult: (ImportResult) -> Unit) {
        // The import runs on the worker scope, and its result is delivered on the main thread.
        onThread {
            val result = importNow(text, scannedInPerson)
            main.post { onResult(result) }
        }
    }

    private suspend fun importNow(text: String, scannedInPerson: Boolean): ImportResult {
        // Oversized input cannot be a contact code.
        if (text.length > MAX_CODE_TEXT) {
            // Text this long fails before the method waits for the runtime.
            return ImportResult.Problem(codeProblem(ContactCode.Result.NotHop))
        }
        val runtime = awaitRuntime()
            ?: return ImportResult.Problem(tr("Sieć jeszcze się uruchamia — spróbuj za chwilę."))
        // The origin tells the runtime how the code arrived. Only a scan in person leads to
        // verification.
        val origin = if (scannedInPerson) ContactCode.Origin.SCANNED_IN_PERSON else ContactCode.Origin.PASTED
        val contact = runtime.importContact(text, origin)
        val ok = contact.result as? ContactCode.Result.Ok
            ?: return ImportResult.Problem(codeProblem(contact.result))
        val key = ok.card.nodeId.hex()
        // Our own code is rejected after the runtime has parsed it, before anything is stored.
        if (key == identity.nodeId.hex()) {
            return ImportResult.Problem(tr("To Twój własny kod. Zeskanuj kod osoby obok."))
        }
        val wasContact = isContactKey(key)
        val wasMutual = key in mutual
        addContactNow(ok.card, scannedInPerson)
        val name = nameOf(key)
        if (scannedInPerson) {
            // The arguments after the kind are: awaiting confirmation when a verify was sent to a
            // peer not yet mutual; a one-sided flag when none was sent to a peer not yet mutual;
            // and whether the key was a contact before.
            celebrations.add(
                key, name, ok.card.nodeId.fingerprint(), Connection.Kind.I_SCANNED,
                contact.verifySent && !wasMutual, !contact.verifySent && !wasMutual, wasContact
            )
            // A scan of a peer that was already mutual is confirmed at once.
            if (wasMutual) celebrations.confirm(key)
        }
        return ImportResult.Added(key, name, key in verified, contact.verifySent)
    }

    override fun dismissConnection(id: Long) {
        onThread { celebrations.dismiss(id) }
    }

    /** Reverts a connection: a former contact is only unverified, a new one is removed again. */
    override fun undoConnection(id: Long) {
        // A key that was a contact before the scan only loses verification. A new key is removed
        // completely.
        onThread {
            val connection = celebrations.find(id) ?: return@onThread
            celebrations.dismiss(id)
            if (connection.wasContact) {
                unverifyNow(connection.key)
            } else {
                removeNow(connection.key)
            }
        }
    }

    override fun setFullName(name: String?) {
        // A null name is passed on as an empty string. The same holds for the nickname below.
        onThread { applyFullName(name.orEmpty()) }
    }

    override fun setNickname(peer: String, nickname: String?) {
        onThread { applyNickname(peer, nickname.orEmpty()) }
    }

    /**
     * Verified first, then other contacts, then everyone else. Each case has its own title.
     */
    private fun sosTitle(author: Author): String = when {
        author.verified -> tr("SOS: {0}", author.name)
        author.isContact -> tr("SOS: {0} (kontakt niezweryfikowany)", author.name)
        else -> tr("SOS: {0} (spoza kontaktów)", author.name)
    }

    /**
     * The card name of the alarm is preferred over its display name as the claimed name.
     */
    private fun sosAuthor(alarm: SosBoard.Alarm): Author =
        authorOf(keyOf(alarm.sender), alarm.cardName ?: alarm.displayName)

    // Odebrana wiadomość: alarm SOS albo zwykła wiadomość czatu
    private fun onMessage(e: MeshEvent.MessageReceived) {
        val rt = runtime
        val peer = keyOf(e.sender)
        // Alarm SOS trafia na tablicę alarmów, nie do rozmowy
        val c = e.content
        val packetId = e.packetId.toString()
        // An SOS sent as a chat message goes to the alarm board and is acknowledged, but never
        // stored as a chat message.
        if (c.kind == ChatContentKind.SOS) {
            when (val change = sosBoard.applyMessage(e, nameOf(peer))) {
                is SosBoard.Change.Raised -> {
                    unseenSos++
                    val alarm = change.alarm
                    notifier?.invoke(
                        HopNotification(
                            HopNotification.Kind.SOS,
                            alarm.packetId,
                            sosTitle(sosAuthor(alarm)),
                            (alarm.text ?: if (alarm.trust.isContact) tr("Twój kontakt potrzebuje pomocy") else tr("Ktoś spoza Twoich kontaktów wysłał Ci SOS")) +
                                if (alarm.location != null) tr(" · udostępnia lokalizację") else "",
                            contactOrPrivate = true,
                        ),
                    )
                }
                else -> Unit
            }
            // Delivery is confirmed on every path, even for alarms or messages that are dropped,
            // so the sender stops retrying.
            rt?.confirmDelivered(e.packetId, e.sender)
            return
        }

        // When the store gives no id for this packet and peer, the message is only acknowledged.
        val id = chats.incomingId(packetId, peer) ?: run {
            rt?.confirmDelivered(e.packetId, e.sender)
            return
        }
        // sentAtSec comes from the sender's creation time, rounded down. deleteAt arrives in
        // milliseconds and is stored in seconds.
        val incoming = ChatItem(
            id = id, outgoing = false, text = c.text ?: "", atSec = now(), hops = e.hopCount,
            kind = c.kind, image = c.image,
            replyToId = c.replyTo?.toString(), replyPreview = c.replyPreview,
            deleteAtSec = c.deleteAt?.div(1000), disappearAfterReadSec = c.disappearAfterReadSec,
            sentAtSec = e.createdAt.floorDiv(1000),
        )
        // Wiadomość, której czas już minął, nie jest zapisywana ani zgłaszana; potwierdzamy tylko dostawę
        if (incoming.deleteAtSec != null && incoming.deleteAtSec <= now()) {
            rt?.confirmDelivered(e.packetId, e.sender)
            return
        }
        // Wiadomości od obcych podlegają osobnym limitom wiadomości i zdjęć
        val toStore = if (!isStranger(peer)) incoming else {
            val conv = chats.get(peer).orEmpty()
            // For example, if a stranger's stored messages are 3 texts and 2 with images,
            // StrangerBudget.verdict gets storedIncoming 5 and storedPhotos 2.
            val strangerMsgs = conv.count { !it.outgoing }
            val strangerWithImage = conv.count { !it.outgoing && (it.hasImage) }
            val kept = when (
                StrangerBudget.verdict(
                    storedIncoming = strangerMsgs,
                    storedPhotos = strangerWithImage,
                    hasPhoto = incoming.image != null,
                    hasText = incoming.text.isNotBlank(),
                )
            ) {
                StrangerBudget.Verdict.DROP -> {
                    addLog("pominięto wiadomość od obcego ${peer.take(8)}: limit dla obcych")
                    rt?.confirmDelivered(e.packetId, e.sender)
                    return
                }
                StrangerBudget.Verdict.KEEP_WITHOUT_PHOTO -> incoming.copy(kind = ChatContentKind.TEXT, image = null, hasImage = false)
                else -> incoming
            }
            // Room for a new stranger conversation is made before the first message from that
            // stranger is added.
            if (!chats.peers.contains(peer)) makeRoomForStranger(peer)
            kept
        }
        // The database row is written before the in-memory add.
        saveNewMessage(peer, toStore)
        chats.add(peer, toStore)
        // A message counts as viewed only while the UI is looking at exactly this chat.
        val viewing = looking && openChat == peer
        val request = isRequest(peer)
        // Otwarta rozmowa jest od razu czytana, chyba że to prośba o kontakt;
        // w nieoglądanej rozmowie rośnie licznik nieprzeczytanych
        if (viewing && !request) markRead(id, peer) else if (!viewing) unread[peer] = (unread[peer] ?: 0) + 1
        // Saving the contact writes the new unread count, and creates a row for a new peer.
        saveContact(peer)
        rt?.confirmDelivered(e.packetId, e.sender)
        // Powiadomienie tylko dla rozmowy, której użytkownik właśnie nie ogląda
        if (!viewing) {
            // Requests show a flagged impostor claim when there is one. Disappearing messages
            // never show their text in the notification.
            val notification = if (request) {
                val claim = impostorClaim(peer)
                if (claim != null) HopNotification(HopNotification.Kind.REQUEST, peer, tr("Prośba o kontakt · niezweryfikowany"), tr("„{0}” chce z Tobą pisać", claim))
                else HopNotification(HopNotification.Kind.REQUEST, peer, tr("Prośba o kontakt"), tr("{0} chce z Tobą pisać", notificationName(peer)))
            }
            else HopNotification(HopNotification.Kind.MESSAGE, peer, notificationName(peer), if (toStore.disappearAfterReadSec != null) tr("Wiadomość znikająca") else toStore.preview)
            notifier?.invoke(notification)
        }
    }

    // Obcy: ani zweryfikowany, ani zaakceptowany, ani nikt, do kogo pisaliśmy
    private fun isStranger(nodeId: String) = nodeId !in verified && nodeId !in accepted && nodeId !in wroteTo

    // Usuwa najstarsze rozmowy z obcymi, gdy przekroczą limit
    private fun makeRoomForStranger(newPeer: String) {
        // Only other stranger conversations compete. The new peer and all contacts are never
        // evicted.
        val strangers = chats.peers.filter {
            it != newPeer && it !in verified && it !in accepted && it !in wroteTo
        }
        // An empty conversation counts as last active at time zero, so it is evicted first.
        val lastSeen = strangers.associateWith { peer ->
            chats.get(peer)?.maxOfOrNull { it.atSec } ?: 0L
        }
        StrangerBudget.evict(lastSeen).forEach { peer ->
            // Razem z rozmową znikają znaczniki odczytu i licznik nieprzeczytanych
            chats.removeConversation(peer).forEach { readSent.remove(it.id) }
            unread.remove(peer)
            db.app().deleteConversation(peer)
            // Wpis zablokowanego zostaje zapisany, pozostałych jest kasowany
            if (peer in blocked) saveContact(peer) else db.app().deleteContact(peer)
            addLog("usunięto najstarszą rozmowę z obcym ${peer.take(8)}: limit rozmów z obcymi")
        }
    }

    // Przelicza listę znajomych i przekazuje ją silnikowi sieci
    internal suspend fun syncFriends() {
        // wroteTo is refreshed first, because the friend set depends on it.
        val wroteTo = chats.wroteTo(); this.wroteTo = wroteTo
        val friends = Relations.friends(verified, accepted, wroteTo, blocked, hiddenFrom)
            .map { NodeId.fromHex(it) }.toSet()
        friendIds = friends
        // The engine's list is updated only when a runtime exists. friendIds keeps the value for
        // later engines.
        runtime?.call { it.setFriends(friends) }
    }

    // Pobiera wizytówki znane silnikowi i przyjmuje te nowsze od zapisanych
    internal suspend fun refresh() {
        // Friends are synced before related is computed from the refreshed wroteTo.
        val rt = runtime ?: return
        syncFriends()
        val related = Relations.related(verified, accepted, wroteTo)
        for (p in rt.call { it.knownProfiles() }) {
            val key = p.nodeId.hex()
            val old = profiles[key]
            // Nie starsza ani równa wizytówka i nie ukryta w miejsce jawnej u powiązanego kontaktu
            if (old != null && (old.issuedAt >= p.issuedAt || p.hidden && !old.hidden && key in related)) continue
            // Cards of keys seen for the first time enter memory only. A row is written only when
            // a known card is replaced.
            profiles[key] = p
            // Zmieniona wizytówka znanego kontaktu trafia też do bazy
            if (old != null && (chats.peers.contains(key) || key in verified || key in accepted || key in blocked)) saveContact(key)
        }
        publish()
    }

    // Obecność leci od razu po pojawieniu się łączności, potem najwyżej co 300 s

    internal suspend fun presenceTick() {
        // Presence over the relay needs a connected internet link and the ALWAYS mode.
        val up = internet.connected && prefs.state.value.internetMode == InternetMode.ALWAYS
        val now = now()
        // Examples: the link comes up at t=1000, so presence goes out. At t=1200 it is skipped. At
        // t=1300 it goes out again. After a drop and a reconnect it goes out at once.
        val firstStep = up && !presenceLinkUp
        presenceLinkUp = up
        if (!up || (!firstStep && now - lastPresenceSec < PRESENCE_EVERY_SEC)) return
        lastPresenceSec = now

        val keys = Relations.presenceTargets(verified, blocked, hiddenFrom)
            .mapNotNull { profiles[it]?.keys }
        // When no target has a known card, the timer has still moved forward, so the next try
        // waits the full interval.
        if (keys.isEmpty()) return
        // Presence goes through the relay to presence targets whose card is known.
        runtime?.call { for (k in keys) it.sendPresence(k, viaRelay = true) }
    }

    fun setPushRegistration(reg: PushRegisterPayload?) {
        // The registration is stored for future engines and also handed to the current one.
        onThread {
            pushReg = reg
            runtime?.call { engine -> engine.setPushRegistration(reg) }
        }
    }

    /**
     * Wyrejestrowanie push: gdy oczekuje rejestracja z `register == false` i przekaźnik
     * ma aktywne łącza dla dostawcy, czyści rejestrację w silniku i zgłasza wysłanie.
     */
    internal suspend fun pushTick() {
        // Only a pending unregistration does anything here. It is sent only once the relay has
        // links for that provider.
        val reg = pushReg ?: return
        if (reg.register) return
        val rt = runtime ?: return
        if (rt.call { it.pushRelayLinks(reg.provider) } == 0) return
        pushReg = null
        rt.call { it.setPushRegistration(null) }
        addLog("powiadomienia push: wyrejestrowano z przekaźnika")
        // The callback runs after the registration was cleared from the engine.
        onPushUnregisterSent?.invoke()
    }

    /**
     * Push-wybudzenie: czeka na runtime, łączy się z internetem i zwraca liczbę
     * nowych dostarczonych wiadomości (domyślny budżet 15 s).
     */
    suspend fun pushWake(budgetMs: Long = 15_000L): Int {
        // Runs in the caller's coroutine. Log lines are posted through onThread, since the log
        // belongs to the worker scope.
        val startedAt = System.currentTimeMillis()
        start()
        // start is idempotent. The wait for the runtime is capped at the budget, and without a
        // runtime the result is 0.
        while (runtime == null && System.currentTimeMillis() - startedAt < budgetMs) delay(250L)
        val rt = runtime ?: return 0
        // Tylko tryb „Zawsze" pobiera wiadomości przy wybudzeniu z tła.
        if (prefs.state.value.internetMode != InternetMode.ALWAYS) return 0
        onThread { addLog("powiadomienie push: pobieram wiadomości") }
        // The redial is given a 30-second window for a fresh link.
        internet.redial(30_000L)
        // The result is the difference from this baseline of delivered messages.
        val baseline = rt.call { it.stats.messagesDelivered }
        var last = baseline
        var lastDeliverAt = System.currentTimeMillis()
        var connectedSince: Long? = null
        val nowMs = { System.currentTimeMillis() }
        while (true) {
            // Polls every half second. A failed stats read keeps the last count.
            delay(500L)
            val t = nowMs()
            if (internet.connected) {
                if (connectedSince == null) connectedSince = t
            } else {
                connectedSince = null
            }
            val cur = runCatching { rt.call { it.stats.messagesDelivered } }.getOrDefault(last)
            if (cur != last) {
                lastDeliverAt = t
                last = cur
            }
            // The policy receives how long the link has been up, how long since the last new
            // delivery, and how long the whole wake has run.
            val done = PushPolicy.fetchDone(
                connectedSince?.let { t - it } ?: 0L,
                t - lastDeliverAt,
                t - startedAt,
            )
            if (done) {
                val got = (last - baseline).toInt()
                onThread { addLog("powiadomienie push: $got nowych") }
                return got
            }
        }
    }

    // Gathers mesh, contact, chat, broadcast, SOS and partner data and posts a new HopUiState.
    internal suspend fun publish() {
        // Nothing is published until the runtime exists. Before that, showStarting is the only
        // state update.
        val rt = runtime ?: return
        val nowMs = System.currentTimeMillis()
        val extraKeys = emptyList<String>()
        val roomHosts = debugRooms.map { it.host.hex() }
        // Every key that can appear on any screen is collected, minus our own, so the snapshot
        // fetches its data in one pass.
        val keys = (profiles.keys + chats.peers + broadcasts.visible(now()).map { it.authorKey } +
            sosBoard.getAlarms().map { keyOf(it.sender) } + extraKeys + roomHosts)
            .filter { it != identity.nodeId.hex() }
            .toSet()
        val feedPrefs = prefs.state.value
        val feedAllowed = FeedPolicy.allowed(feedPrefs.internetMode, feedPrefs.partnerAds)
        // A partner position is requested only when the feed is allowed.
        val position = if (feedAllowed) partner.position(nowMs) else null
        val country = partner.country()
        val choices = partner.choices
        // Everything read from the engine is gathered in one call on the engine's thread.
        val snap = rt.call { engine ->
            PublishSnapshot(engine, this, keys, feedAllowed, position, country, choices)
        }

        // Nodes blocked in the engine but not locally are blocked here too.
        for (key in snap.blockedNodes.filter { it !in blocked }) {
            blockNode(key, true)
        }

        val roomCerts = debugRooms.mapNotNull { info -> info.partner?.let { info.host.hex() to it } }
        // Later maps win on key clashes: a partner cert from the snapshot overrides a room cert,
        // which overrides a room partner.
        val certs = snap.roomPartners + roomCerts + snap.partnerCerts
        val partnerUis = certs.mapValues { (key, cert) ->
            PartnerUi.of(cert, key, snap.partnerProfiles[cert.partnerId])
        }
        val view = PartnerView(partnerUis, snap.partnerLapses, snap.partnerNames)
        partnerView = view
        val net = snap.view
        val nowSec = now()
        val sos = mySos
        // Radios are urgent while an SOS is live or the snapshot reports fresh pending messages.
        RadioDemand.set(urgent = sos != null && sos.cancelledAtSec == null || snap.freshPending)
        if (net.peopleDirect > 0) {
            lastPeerSeen = nowSec
        }
        // Keys reachable through the mesh map to their hop count. Both inMesh and overMesh are
        // refreshed from this.
        val hops = net.nodes.associate { it.nodeId.hex() to it.hops }
        inMesh = hops.keys
        overMesh = net.nodes.filter { !it.viaInternet }.map { it.nodeId.hex() }.toSet()
        meshNodes = net.nodes.map { Triple(it.nodeId.hex(), it.viaInternet, it.hidden) }
        val self = identity.nodeId.hex()
        val contactKeys = (profiles.keys + chats.peers + hops.keys).filter { it != self }.toSet()
        val heardNowMs = System.currentTimeMillis()
        // Blocked keys are never shown as reachable over the internet route.
        val route = snap.internetRoute - blocked
        // Reachable over the internet route, or a verified contact heard within the last 11 minutes.
        val online = { k: String ->
            k in route || internet.connected && k in verified && !hops.containsKey(k) && k !in blocked &&
                snap.heard[k]?.let { heardNowMs - it < ONLINE_FOR_MS } == true
        }
        val related = Relations.related(verified, accepted, wroteTo)

        // Sorted by hops, with unknown hops counting as 99, then by name. Direct peers therefore
        // come first and contacts with no route come last.
        val contacts = contactKeys.map { key ->
            val shown = namesOf(key)
            val isVerified = key in verified
            val partnerUi = view.certs[key]
            val cardDisplayName = profiles[key]?.takeUnless { it.hidden }?.displayName
            val warning = if (partnerUi == null && cardDisplayName != null) {
                PartnerNames.warning(cardDisplayName, view.names)
            } else {
                null
            }
            // The partner name wins. A card name flagged for mimicry is shown stripped, but only
            // when it is the shown name. Otherwise the usual top rung is shown.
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
                    // The contact's own shown name is kept as an extra only when it differs from
                    // the partner name after normalizing.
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
        // Only non-empty conversations whose key has a contact entry become summaries, newest
        // first.
        val chatList = chatMap.filterValues { it.isNotEmpty() }.mapNotNull { (key, items) ->
            byKey[key]?.let { ChatSummary(it, items.last(), unread[key] ?: 0) }
        }.sortedByLastAtDescending()

        val transports = rt.transportManager.transports.map { t ->
            val label = transportLabel(t.id)
            val isUsable = usable(t)
            // Active links are counted by the transport id prefix. For example, "ble:..." link ids
            // count for "ble".
            TransportUi(label, isUsable, snap.links.count { it.linkId.startsWith(t.id + ":") && it.active })
        }
        val missing = Permissions.missing(context).map { Permissions.label(it) }.distinct()
        val connect = connectStatus
        // The note appears only when a saver forces the profile while the user picked something
        // else.
        val batteryNote = when {
            systemSaver && settings.battery != BatteryProfile.BATTERY_SAVER ->
                tr("Oszcz\u0119dzanie baterii w telefonie jest w\u0142\u0105czone \u2014 HOP te\u017c oszcz\u0119dza.")
            autoSaving && settings.battery != BatteryProfile.BATTERY_SAVER ->
                tr("Bateria {0}% \u2014 automatycznie w\u0142\u0105czone oszcz\u0119dzanie.", batteryPct ?: "?")
            else -> null
        }
        val fingerprint = identity.nodeId.fingerprint()
        val contactCode = ContactCode.encode(snap.profile)
        // Examples: 30 seconds after start with no peer ever seen, SEARCHING. After 90 seconds,
        // NOBODY. A peer last seen 20 seconds ago, SEARCHING. A direct peer now, ACTIVE.
        val meshState = if (net.peopleDirect > 0) {
            MeshState.ACTIVE
        } else {
            val seenAt = lastPeerSeen
            if (nowSec - seenAt >= 60L && (seenAt != 0L || nowSec - startedAt >= 60L)) {
                MeshState.NOBODY
            } else {
                MeshState.SEARCHING
            }
        }

        val ringNodes = net.nodes.map { node ->
            val key = node.nodeId.hex()
            val isVerified = key in verified
            // The partner name wins, then the shown name of a verified key. Otherwise a
            // badge-mimicking name is stripped. A hidden node without a name shows an empty name,
            // and others fall back to the short id.
            val nodeName = view.certs[key]?.displayName ?: when {
                isVerified -> nameOf(key)
                else -> node.displayName?.let { n ->
                    if (PartnerNames.mimicsBadge(n)) PartnerNames.stripMimicry(n).ifEmpty { node.nodeId.short() } else n
                } ?: if (node.hidden) "" else node.nodeId.short()
            }
            // For a verified key whose node reports no status, the status on its visible card is
            // used.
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
                firstHop = snap.linkKinds[(node.via ?: node.nodeId).hex()] ?: emptySet(),
                lastSeenMs = node.lastSeen.takeIf { it > 0L },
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
                online = true,
                localLinks = setOf(LinkKind.INTERNET),
                lastSeenMs = snap.heard[c.key] ?: snap.internetHeard[c.key],
            )
        }
        // Mesh nodes and internet-only contacts are combined into one ring, grouped by the
        // internet route.
        val ring = InternetRoute.classify(ringNodes, route, remote)

        val uiPrefs = prefs.state.value
        // This matches the rule in syncInternet, so the grid shows the same on or off state that
        // the transport was given.
        val internetOn = when (uiPrefs.internetMode) {
            InternetMode.OFF -> false
            InternetMode.SOS_ONLY -> mySos?.let { it.cancelledAtSec == null } == true
            InternetMode.ALWAYS -> true
        }
        val connected = internet.connected
        // Connecting means the internet is wanted, a relay parses and there is no link yet.
        val connecting = internetOn && !internet.connected && uiPrefs.relay?.let { InternetTransport.Relay.parse(it) } != null
        val problem = if (internetOn) internet.problem else null
        // Each new problem text is logged once. A repeated one is not.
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

        val chatsShown = chatList.filter { !isRequest(it.contact.key) }
        val requests = chatList.filter { isRequest(it.contact.key) }
        // Our own broadcasts get our current partner badge, and others get their author rebuilt
        // with the current trust.
        val broadcastItems = broadcasts.visible(nowSec).map { item ->
            if (item.mine) {
                item.copy(
                    author = item.author.copy(
                        partner = snap.ownValid?.let { PartnerUi.of(it, self, snap.ownProfile) },
                    ),
                )
            } else {
                item.copy(author = authorOf(item.authorKey, item.claimed))
            }
        }
        // Start and update times go from milliseconds to seconds. An anonymous alarm shows a dot
        // in place of its name.
        val sosItems = sosBoard.getAlarms().map { alarm ->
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
        // Only keys still unverified and still accepted or pasted are listed, by their shown
        // names.
        val toReverify = reverify
            .filter { it !in verified && (it in accepted || it in pasted) }
            .map { nameOf(it) }
        // A post without a partner profile is skipped. Its node is one with a known card if
        // possible, else the first one.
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
        // The account section exists only in the partner build of the app.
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
        // Blocked keys and our own key are passed as the set to exclude from the room list.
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
        // The newest 80 log lines, with the newest first.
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
        // The whole UI state is replaced in one assignment, so observers never see a half-built
        // state.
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
            sosReceived = sosItems,
            unseenSos = unseenSos,
            mySos = mySos,
            settings = settings,
            dev = stats,
            dataLoss = dataLoss,
            reverify = toReverify,
            sponsored = sponsored,
            partnerChoices = choices,
            partnerAccount = account,
            selfPartner = ownPartner,
            rooms = rooms,
            voiceAuthors = authors,
            devTest = devTestUi,
            devTestEnded = devTestNote,
        )
    }

    internal fun addLogAsync(text: String) {
        // For callbacks off the worker scope: the line is appended later, on the scope.
        scope.launch { addLog(text) }
    }

    /**
     * Returns null while start has not yet opened or created the identity.
     */
    internal fun identityOrNull(): IdentityKeys? =
        if (::identity.isInitialized) identity else null

    private fun onThread(block: suspend () -> Unit) {
        // Fire and forget: the block runs on the single worker, so it never runs in parallel with
        // other work on the scope.
        scope.launch { block() }
    }

    override fun send(to: String, draft: Draft, onResult: (SendResult) -> Unit) {
        // Sending runs on the worker scope, and the result is posted to the main thread.
        onThread {
            val result = sendNow(to, draft)
            main.post { onResult(result) }
        }
    }

    override fun resend(peer: String, id: String, onResult: (SendResult) -> Unit) {
        onThread {
            // An id not in the store gives Empty. A message with an image reads its bytes on the
            // IO dispatcher before it is sent again.
            val old = chats.find(id)
            val result = if (old == null) {
                SendResult.Empty
            } else {
                val img = if (old.hasImage) withContext(Dispatchers.IO) { resendImage(id) }
                          else null
                sendNow(peer, Draft(old.text, img))
            }
            main.post { onResult(result) }
        }
    }

    /** Runs on the worker thread. UI only via `main`. */
    private suspend fun sendNow(to: String, draft: Draft): SendResult {
        // Recipients are reached through the keys on their profile card, so a peer without a card
        // gets UnknownRecipient.
        val rt = runtime ?: return SendResult.NotReady
        val text = draft.text.trim()
        if (text.isEmpty() && draft.image == null) return SendResult.Empty
        val keys = profiles[to]?.keys ?: return SendResult.UnknownRecipient
        val timer = draft.timer
        val now = now()
        // Example timers: TEMPORARY with 3600 seconds gives expiresAt = now + 3600, sent as
        // deleteAt in milliseconds and used as the network TTL. DISAPPEARING with 86400 seconds
        // gives keepSeconds 86400 and no expiry.
        val expiresAt = if (timer != null && timer.kind == MessageTimer.Kind.TEMPORARY)
            now + timer.seconds else null
        val keepSeconds = if (timer != null && timer.kind == MessageTimer.Kind.DISAPPEARING)
            timer.seconds.toInt() else null
        val reply = draft.replyTo
        val content = ChatContent(
            kind        = if (draft.image != null) ChatContentKind.IMAGE else ChatContentKind.TEXT,
            // An image message may carry a caption, but an empty one is not sent
            // as an empty string.
            text        = text.ifEmpty { if (draft.image != null) null else "" },
            null,
            replyTo     = reply?.let { PacketId.fromHex(it.packetId) },
            image       = draft.image,
            imageType   = if (draft.image != null) "image/webp" else null,
            deleteAt    = expiresAt?.let { it * 1000 },
            disappearAfterReadSec = keepSeconds,
            // Goes out together with the reference, so the recipient reads
            // what was quoted even if it has never seen it itself.
            replyPreview = reply?.preview?.take(200),
        )

        // The check, the send and the lookup of the outgoing record all happen in one engine call,
        // so the record is read right after the send.
        val outcome = rt.call {
            // Check before sending, so the reason for a refusal can be reported.
            it.checkMessage(keys, content)?.let { f -> return@call Sent(null, null, f) }
            // A ttl is passed only for temporary messages. Other messages use the engine's
            // default.
            val packetId = when (val ttl = timer?.takeIf { it.kind == MessageTimer.Kind.TEMPORARY }?.seconds) {
                null -> it.sendMessage(keys, content)
                else -> it.sendMessage(keys, content, ttl)
            }
            val record = it.pendingOwnMessages().firstOrNull { r -> r.packetId == packetId }
            Sent(packetId, record, null)
        }

        // A refusal found by the check is returned at once. No chat item is stored.
        outcome.failure?.let { return SendResult.of(it) }
        val packetId = outcome.id ?: return SendResult.NotReady
        // With no outgoing record, a failure saved from a status event is used, or TOO_LARGE when
        // none was saved.
        val record = outcome.record
            ?: return SendResult.of(pendingFailures.remove(packetId.toString())
                ?: SendFailure.TOO_LARGE)
        val msg = ChatItem(
            id = packetId.toString(),
            outgoing = true,
            text = text,
            kind = content.kind,
            image = draft.image,
            replyToId = reply?.id,
            replyPreview = content.replyPreview,
            atSec = now,
            status = record.status,
            statusAtSec = now,
            expiresAtSec = record.expiresAt / 1000,
            deleteAtSec = expiresAt,
            disappearAfterReadSec = keepSeconds,
        )
        saveNewMessage(to, msg)
        chats.add(to, msg)
        // wroteTo is refreshed, so the recipient is no longer a stranger or a request for later
        // incoming messages.
        wroteTo = chats.wroteTo()
        saveContact(to)
        return SendResult.Sent
    }

    /**
     * Holds either a packet id with its record, or a failure found before sending.
     */
    private class Sent(val id: PacketId?, val record: OutgoingRecord?, val failure: SendFailure?)

    private fun markRead(id: String, key: String) {
        /**
         * Needs a runtime. readSent.add fails for an id already marked, so each receipt is sent
         * once.
         */
        val rt = runtime ?: return
        if (!readSent.add(id)) return
        /**
         * The delete-after-read deadline is set only when MessageTimer gives a new value.
         */
        updateMessage(key, id) { m ->
            val deadline = MessageTimer.deleteAfterRead(m.disappearAfterReadSec, m.deleteAtSec, now())
            if (deadline == m.deleteAtSec) m else m.copy(deleteAtSec = deadline)
        }
        // The packet id is the part of the message id before any '~' suffix.
        val packetId = PacketId.fromHex(id.substringBefore(ChatItem.ID_SEPARATOR))
        /**
         * The receipt goes out in its own launch, after the local state has changed.
         */
        scope.launch { markReadReceipt(rt, packetId, key) }
    }

    internal fun readConversation(peer: String) {
        // Requests are not marked read.
        if (isRequest(peer)) return
        // A row is written only when there was an unread count to clear.
        if (unread.remove(peer) != null) saveContact(peer)
        chats.get(peer)?.filter { !it.outgoing }?.forEach { markRead(it.id, peer) }
    }

    /** Display names of the transports by id. */
    private fun transportLabel(id: String): String = when (id) {
        "nearby" -> tr("Nearby Connections")
        "ble" -> tr("Bluetooth LE")
        "lan" -> tr("Ta sama sie\u0107 Wi\u2011Fi")
        "inet" -> tr("Internet (LTE / 5G / Wi\u2011Fi)")
        "aware" -> tr("Wi\u2011Fi Aware")
        else -> id
    }

    override suspend fun messageImage(id: String): ByteArray? {
        // Returns null before start has opened the database, or when the read fails.
        if (!::db.isInitialized) return null
        return withContext(Dispatchers.IO) { runCatching { db.app().image(id) }.getOrNull() }
    }

    override fun deleteMessage(peer: String, id: String) {
        onThread {
            // Only the one message goes. wroteTo is recomputed because it may have been our last
            // outgoing message to this peer.
            chats.remove(peer, id)
            readSent.remove(id)
            db.app().deleteMessage(id)
            wroteTo = chats.wroteTo()
        }
    }

    override fun deleteConversation(peer: String) {
        onThread {
            // The contact row stays, saved with its unread count cleared.
            chats.removeConversation(peer).forEach { readSent.remove(it.id) }
            unread.remove(peer)
            db.app().deleteConversation(peer)
            wroteTo = chats.wroteTo()
            saveContact(peer)
        }
    }

    override fun openChat(peer: String?) {
        onThread {
            openChat = peer
            // While the UI is locked, opening a chat does not mark anything read.
            if (peer != null && !uiLocked) readConversation(peer)
        }
    }

    // ── prośby o kontakt ─────────────────────────────────────────────────────

    override fun acceptRequest(peer: String) {
        onThread {
            accepted.add(peer)
            saveContact(peer)
            // Accepting also reads the chat at once when the user is looking at it.
            if (looking && openChat == peer) readConversation(peer)
        }
    }

    override fun rejectRequest(peer: String) {
        onThread {
            // Rejecting deletes the conversation but keeps the contact row. The key is not added
            // to accepted.
            chats.removeConversation(peer).forEach { readSent.remove(it.id) }
            unread.remove(peer)
            db.app().deleteConversation(peer)
            wroteTo = chats.wroteTo()
            saveContact(peer)
        }
    }

    // ── blokada ──────────────────────────────────────────────────────────────

    override fun setBlocked(peer: String, value: Boolean) {
        onThread {
            // The in-memory set changes before applyBlocked reads it.
            if (value) blocked.add(peer) else blocked.remove(peer)
            // The in-memory set changes first; then the engine and the friend list follow.
            applyBlocked(value, peer)
            if (value) unread.remove(peer)
            saveContact(peer)
            if (value) addLog("zablokowany: ${peer.take(8)}")
        }
    }

    override fun setHiddenFrom(peer: String, value: Boolean) {
        onThread { applyHiddenFrom(peer, value) }
    }

    // ── Znajomi w pobliżu ────────────────────────────────────────────────────

    override fun setNearbyMuted(peer: String, muted: Boolean) {
        onThread { applyNearbyMuted(peer, muted) }
    }

    fun nearbyTick() {
        // Each entry says whether the key is an unblocked contact and whether it is not muted.
        val reach = meshNodes.map { (k, viaInternet, hiddenFromUs) ->
            val isFriend = isContactKey(k) && k !in blocked
            NearbyFriends.Reach(k, viaInternet, hiddenFromUs, isFriend, k !in nearbyMuted)
        }
        // observe returns the keys that should be announced now. The open chat counts only while
        // the UI is looking.
        val opened = nearby.observe(
            System.currentTimeMillis(),
            reach,
            enabled = prefs.state.value.nearbyFriends,
            openChat = openChat.takeIf { looking },
        )
        opened.forEach { k ->
            addLog("znajomy w pobliżu: ${k.take(8)}")
            notifier?.invoke(HopNotification(
                kind = HopNotification.Kind.NEARBY,
                key = k,
                title = tr("{0} jest w pobliżu", notificationName(k)),
                text = tr("Znów jesteście w tej samej sieci HOP — możesz napisać."),
            ))
        }
    }

    // ── Test rozwoju ─────────────────────────────────────────────────────────
    // Wiadomości testu idą przez zwykłe [sendNow].

    override fun startDevTest(peer: String, everySec: Int, hours: Int?, vanish: Boolean) {
        onThread {
            // Starts only in developer mode, for a valid node key of an unblocked contact with a
            // known card.
            if (!prefs.state.value.devMode || !OpenTarget.isNodeKey(peer) || !devTestContact(peer)) return@onThread
            val started = devTest.start(
                peer, everySec, hours, System.currentTimeMillis(),
                verified = peer in verified, vanish = vanish)
            if (started) addLog("test: start → ${peer.take(8)} co $everySec s" +
                if (vanish) " (znikają 1 dzień po odczytaniu)" else "")
            // The first message goes out at once rather than after one interval.
            devTestTick() // natychmiastowa pierwsza wysyłka
        }
    }

    override fun stopDevTest() {
        onThread { devTest.stop(); addLog("test: zatrzymany") }
    }

    /** Oprócz rangi kontaktu liczy się TAKŻE wpis w [profiles]. */
    internal fun devTestContact(peer: String): Boolean =
        isContactKey(peer) && peer !in blocked && profiles[peer] != null

    internal suspend fun devTestTick() {
        // Every message of the test goes through sendNow, so it follows the same rules as a
        // message the user types.
        if (!devTest.running) return
        val now = System.currentTimeMillis()
        devTest.tick(
            nowMs = now,
            allowed = prefs.state.value.devMode,
            contactOk = ::devTestContact,
            verified = { it in verified && it !in blocked },
            inMesh = { it in overMesh },
            batterySaver = effectiveProfile() == BatteryProfile.BATTERY_SAVER,
            { n -> "test #$n · $now" },
        ) { to, text, vanish ->
            sendNow(to, Draft(text, timer = DevTestSchedule.timer(vanish)))
        }
    }

    // Re-shares the profile with the full name cleared, for a mutual verified peer we hide from.
    internal suspend fun withdrawFullName(peer: String) {
        // Applies only when we hide from a mutually verified peer and do have a full name to hold
        // back.
        if (peer !in hiddenFrom || peer !in verified || peer !in mutual || selfFullName == null) return
        val keys = profiles[peer]?.keys ?: return
        runtime?.call { e ->
            val fullName = e.fullName
            // The engine's full name is cleared just for this one share. finally puts it back even
            // if sharing throws.
            e.fullName = null
            try {
                e.shareFullName(keys)
            } finally {
                e.fullName = fullName
            }
        }
    }

    internal suspend fun resignProfile() {
        val value = prefs.state.value
        // The profile is signed again with the stored name or the default one.
        runtime?.updateProfile(value.displayName ?: MeshEngine.defaultName(identity.nodeId), value.status)
        // Presence goes only to presence targets that are in the mesh now and have a known card.
        val targets = Relations.presenceTargets(verified, blocked, hiddenFrom)
            .filter { it in inMesh }
            .mapNotNull { profiles[it]?.keys }
        if (targets.isNotEmpty()) {
            runtime?.call { e ->
                for (bundle in targets) {
                    e.sendPresence(bundle)
                }
            }
        }
    }

    override fun unverifyContact(peer: String) {
        onThread { unverifyNow(peer) }
    }

    private suspend fun unverifyNow(peer: String) {
        // Verification, the mutual flag, the full name and the connection card go. Accepted,
        // nickname and chat stay.
        verified.remove(peer)
        pasted.remove(peer)
        mutual.remove(peer)
        verifiedAt.remove(peer)
        fullNames.remove(peer)
        celebrations.forget(peer)
        saveContact(peer)
        runtime?.call { it.forgetVerification(NodeId.fromHex(peer)) }
        addLog("cofnięto weryfikację: " + peer.take(8))
    }

    override fun removeContact(peer: String) {
        onThread { removeNow(peer) }
    }

    private suspend fun removeNow(peer: String) {
        // The engine forgets the verification first. All local traces follow, including the card
        // in profiles.
        runtime?.call { it.forgetVerification(NodeId.fromHex(peer)) }
        mutual.remove(peer)
        nicknames.remove(peer)
        hiddenFrom.remove(peer)
        nearbyMuted.remove(peer)
        nearby.forget(peer)
        verifiedAt.remove(peer)
        fullNames.remove(peer)
        celebrations.forget(peer)
        verified.remove(peer)
        pasted.remove(peer)
        accepted.remove(peer)
        unread.remove(peer)
        for (item in chats.removeConversation(peer)) {
            readSent.remove(item.id)
        }
        db.app().deleteConversation(peer)
        wroteTo = chats.wroteTo()
        profiles.remove(peer)
        // A blocked peer keeps its contact row so the block survives.
        if (peer in blocked) {
            saveContact(peer)
        } else {
            db.app().deleteContact(peer)
        }
        addLog("usunięto kontakt: " + peer.take(8))
    }

    override fun broadcast(text: String, lifetimeMin: Int, withPartnerBadge: Boolean) {
        onThread {
            // A broadcast made before the runtime exists is queued with its lifetime. The
            // partner-badge choice is not kept, and flushQueued later sends it with the badge.
            if (runtime == null) {
                queuedBroadcasts.add(text to lifetimeMin)
                showStarting()
                return@onThread
            }
            sendBroadcastNow(text, lifetimeMin, withPartnerBadge)
        }
    }

    private suspend fun sendBroadcastNow(text: String, lifetimeMin: Int, withPartnerBadge: Boolean = true) {
        val runtime = runtime ?: return
        // Null when sending failed, e.g. the text does not fit the partner certificate.
        val sent = runtime.call { e ->
            runCatching {
                // The lifetime goes from minutes to seconds, for example 30 minutes gives 1800.
                // The badge's certificate is read only when the badge is wanted.
                e.sendBroadcast(text, lifetimeSec = 60L * lifetimeMin, withPartnerCert = withPartnerBadge) to
                    (if (withPartnerBadge) e.partnerOf(e.nodeId) else null)
            }.getOrNull()
        }
        if (sent == null) {
            addLog("ogłoszenie za długie dla certyfikatu partnera — nie wysłano")
            return
        }
        val (id, cert) = sent
        val selfHex = identity.nodeId.hex()
        // The name comes from the partner certificate first, then the saved display name, then the
        // name last published.
        val displayName = cert?.displayName
            ?: prefs.state.value.displayName
            ?: state.value.selfName
        // Our own item is shown as verified in person and is marked as mine, with hops 0.
        val author = Author(
            displayName,
            SenderTrust.VERIFIED_IN_PERSON,
            identity.nodeId.fingerprint(),
            partner = cert?.let { PartnerUi.of(it, selfHex, null) },
        )
        broadcasts.add(
            BroadcastItem(id.toString(), author, selfHex, author.name, text, 0, now(), now() + lifetimeMin * 60L, true)
        )
    }

    /** Parses a hex node id; null when it is malformed. */
    internal fun nodeOrNull(key: String): NodeId? =
        runCatching { NodeId.fromHex(key) }.getOrNull()

    /** Block/unblock one node locally; keys that do not parse as a node id are ignored. */
    private suspend fun blockNode(key: String, on: Boolean) {
        // A key that does not parse is ignored, and so is a call that would not change the state.
        val node = nodeOrNull(key) ?: return
        if (on == (key in blocked)) return
        if (on) blocked.add(key) else blocked.remove(key)
        saveContact(key)
        runtime?.call { it.setBlocked(node, on) }
        syncFriends()
    }

    /** Block/unblock a partner = block all of its nodes, and persist the list locally. */
    override fun setPartnerBlocked(partnerId: String, name: String, value: Boolean) = onThread {
        // An unparsable partner id does nothing. Only nodes known for the partner right now are
        // blocked. Nodes learned later are blocked when their PartnerLearned event arrives.
        val pid = runCatching { PartnerId.fromHex(partnerId) }.getOrNull() ?: return@onThread
        partner.updateChoices { c ->
            c.copy(blocked = if (value) c.blocked + (partnerId to name) else c.blocked - partnerId)
        }
        val nodes = runtime?.call { it.nodesOfPartner(pid).map { n -> n.hex() } }.orEmpty()
        nodes.forEach { blockNode(it, value) }
        addLog("${if (value) "zablokowano" else "odblokowano"} partnera ${partnerId.take(8)} (${nodes.size} urządzeń)")
    }

    override fun hideSponsored(postId: String, label: String) = onThread {
        partner.updateChoices { c -> c.copy(hiddenPosts = c.hiddenPosts + (postId to label)) }
    }

    override fun hidePartnerAds(partnerId: String, name: String) = onThread {
        partner.updateChoices { c -> c.copy(hiddenPartners = c.hiddenPartners + (partnerId to name)) }
    }

    override fun unhideAd(id: String) = onThread {
        // The id is removed from both maps, since it can name a post or a partner.
        partner.updateChoices { c -> c.copy(hiddenPosts = c.hiddenPosts - id, hiddenPartners = c.hiddenPartners - id) }
    }

    /** A partner's logo by its hash, read off the main thread. */
    override suspend fun partnerLogo(hashHex: String): ByteArray? =
        withContext(Dispatchers.IO) { partner.logos.get(hashHex) }

    /** Broadcast bytes left for [text], or null when the runtime is stopped or the engine fails. */
    override suspend fun broadcastBytesLeft(text: String, withBadge: Boolean): Int? {
        // Returns null when there is no runtime or the engine call throws.
        val rt = runtime ?: return null
        return rt.call { engine ->
            runCatching { engine.broadcastBytesLeft(text, null, withBadge) }.getOrNull()
        }
    }

    private fun partnerAccountUi(
        st: app.hop.core.partner.PartnerStatus,
        profile: app.hop.core.partner.PartnerProfile?,
        sponsored: List<SponsoredPostUi>,
    ): PartnerAccountUi {
        // The stored account state is shown, except that a paired account whose own status is
        // REVOKED shows REVOKED.
        val acc = partner.account
        val cert = PartnerCert.decodeOrNull(acc.cert)
        val state = if (acc.state == PartnerAccountUi.State.PAIRED && st == app.hop.core.partner.PartnerStatus.REVOKED) PartnerAccountUi.State.REVOKED else acc.state
        return PartnerAccountUi(
            state,
            cert?.displayName,
            cert?.details?.legalName,
            cert?.partnerId?.hex(),
            cert?.expiresAt,
            acc.lastRenewalMs,
            acc.deviceName,
            identity.nodeId.fingerprint(),
            renewing,
            renewProblem?.message,
            acc.pairLater,
            if (profile != null || sponsored.isNotEmpty()) sponsored else emptyList(),
            st == app.hop.core.partner.PartnerStatus.VALID,
        )
    }

    /** Periodic partner work: the feed tick, then a cert renewal when one is due. */
    internal fun partnerTick() {
        val rt = runtime ?: return
        val now = System.currentTimeMillis()
        // The feed tick runs on every call, whatever the account state.
        partner.tickFeed(
            now,
            uiVisible,
            { bs -> acceptPartnerFeed(rt, bs) },
            { onThread { } },
        )
        // Renewal needs the partner build of the app, no request in flight, a paired account and a
        // stored certificate that decodes.
        if (!partner.partnerApp || renewing) return
        val account = partner.account
        if (account.state != PartnerAccountUi.State.PAIRED) return
        val cert = PartnerCert.decodeOrNull(account.cert) ?: return
        if (RenewPolicy.due(now, partner.online(), account.lastRenewalMs, cert.expiresAt, account.renewAfterMs, lastRenewAttempt)) {
            renewNow()
        }
    }

    private fun renewNow() {
        // Runs at most one renewal at a time. finally clears the flag and publishes, even when the
        // request throws.
        if (renewing || !::identity.isInitialized) return
        renewing = true
        lastRenewAttempt = System.currentTimeMillis()
        scope.launch {
            try {
                val outcome = partner.requestRenew(identity)
                val problem = applyDeviceAnswer(outcome, renewal = true, deviceName = null)
                if (problem != null) addLog("odnowienie certyfikatu partnera: $problem")
            } finally {
                renewing = false
                publish()
            }
        }
    }

    /**
     * Stosuje odpowiedź serwera na urządzeniu. Zwraca problem, jeśli go było; `null` — sukces.
     *
     * Najpierw weryfikacja certyfikatu ([MeshRuntime.setPartnerCert]), dopiero potem zapis
     * na koncie partnera.
     */
    private suspend fun applyDeviceAnswer(
        outcome: PartnerFeature.DeviceResult,
        renewal: Boolean,
        deviceName: String?,
    ): PairProblem? {
        // A problem during renewal updates the account. REMOVED and SUSPENDED end pairing and drop
        // the certificate from the runtime. Other problems are kept to show.
        outcome.problem?.let {
            if (renewal) {
                when (it) {
                    PairProblem.REMOVED, PairProblem.SUSPENDED -> {
                        partner.updateAccount { acc ->
                            acc.copy(
                                state = if (it == PairProblem.REMOVED)
                                    PartnerAccountUi.State.REMOVED else PartnerAccountUi.State.SUSPENDED,
                            )
                        }
                        runtime?.clearPartnerCert()
                        renewProblem = null
                    }
                    else -> {
                        renewProblem = it
                    }
                }
            }
            return it
        }
        // An answer with neither a problem nor a certificate counts as a server problem.
        val cert = outcome.cert ?: return PairProblem.SERVER
        // With a runtime, the certificate must pass its check before it is stored. Without a
        // runtime it is stored unchecked.
        when (val check = runtime?.setPartnerCert(cert)) {
            null -> Unit // bez runtime nie ma czego potwierdzać
            else -> if (!check.valid) {
                addLog("serwer partnerów dał nieważny certyfikat: ${check.problem}")
                if (renewal) renewProblem = PairProblem.SERVER
                return PairProblem.SERVER
            }
        }
        // A successful answer marks the account paired and clears the renewal problem and the
        // pacing of renewals.
        partner.updateAccount { acc ->
            acc.copy(
                state = PartnerAccountUi.State.PAIRED,
                cert = cert,
                renewAfterMs = outcome.renewAfterMs,
                lastRenewalMs = System.currentTimeMillis(),
                deviceName = deviceName ?: acc.deviceName,
                pairLater = false,
            )
        }
        renewProblem = null
        lastRenewAttempt = null
        return null
    }

    override fun pairPartner(code: String, deviceName: String, onResult: (PairProblem?) -> Unit) = onThread {
        // Pairing needs the partner build and an identity. Without them it reports SERVER without
        // contacting the server.
        val problem = when {
            !partner.partnerApp -> PairProblem.SERVER
            !::identity.isInitialized -> PairProblem.SERVER
            else -> {
                val outcome = partner.requestPair(identity, code, deviceName)
                // A blank device name becomes null, so the device name already stored is kept.
                applyDeviceAnswer(outcome, renewal = false, deviceName = deviceName.trim().ifBlank { null })
            }
        }
        if (problem == null) addLog("telefon sparowany z kontem partnera")
        main.post { onResult(problem) }
    }

    override fun renewPartnerNow() = onThread {
        if (!partner.partnerApp || partner.account.state != PartnerAccountUi.State.PAIRED) return@onThread
        // Clearing the last attempt lets a manual renewal run without waiting for RenewPolicy.
        lastRenewAttempt = null
        renewNow()
    }

    override fun unpairPartner() = onThread {
        // The account is reset to a fresh one marked to pair later. The certificate is dropped
        // from the runtime.
        partner.updateAccount { PartnerAccount(pairLater = true) }
        runtime?.clearPartnerCert()
        renewProblem = null
        addLog("telefon odłączony od konta partnera")
    }

    override fun partnerPairLater() = onThread {
        partner.updateAccount { it.copy(pairLater = true) }
    }

    fun injectPartnerDemo(demo: PartnerDemo) = onThread {
    }

    private fun showStarting() {
        // Only the queued broadcast count and the SOS change. The rest of the starting state stays
        // as it was.
        _state.value = _state.value.copy(
            queuedBroadcasts = queuedBroadcasts.size,
            mySos = mySos,
        )
    }

    /** Wysyła SOS i komunikaty wstrzymane podczas uruchamiania, gdy sieć jest gotowa. */
    private suspend fun flushQueued(waiting: MySos?) {
        // The queued SOS goes first, then the broadcasts in the order they were queued. The queue
        // is emptied before sending.
        if (waiting != null) {
            addLog("sieć gotowa → wysyłam SOS wstrzymany podczas uruchamiania")
            sendSosNow(waiting.text, waiting.location, waiting.locatedAtMs, waiting.sharing)
        }
        val pending = queuedBroadcasts.toList()
        queuedBroadcasts.clear()
        for ((text, lifetimeMin) in pending) {
            sendBroadcastNow(text, lifetimeMin)
        }
    }

    override fun markBroadcastsSeen() { onThread { newBroadcasts = false } }

    override fun markSosSeen() { onThread { unseenSos = 0 } }

    override fun sendSos(text: String?, location: GeoPoint?, locatedAtMs: Long?, shareLocation: Boolean) {
        onThread {
            // Before the runtime exists, the SOS is kept in memory as queued, with an empty id,
            // and is not persisted.
            if (runtime == null) {
                // Uruchamianie wciąż trwa. Wstrzymaj jako oczekujące.
                setMySos(MySos(
                    "", now(), text, null, 0, null, location, locatedAtMs,
                    sharing = shareLocation, queued = true,
                ))
                showStarting()
                return@onThread
            }
            sendSosNow(text, location, locatedAtMs, shareLocation)
        }
    }

    /**
     * Wysyła SOS od razu przez siatkę, zapisuje go jako własny SOS, synchronizuje z internetem
     * i powiadamia kontakty. Wywoływana z [sendSos] oraz z [flushQueued] po uruchomieniu.
     */
    private suspend fun sendSosNow(text: String?, location: GeoPoint?, locatedAtMs: Long?, shareLocation: Boolean) {
        // The engine gives the packet id that becomes the SOS id. Battery percent and the
        // reveal-name setting go along.
        val mesh = runtime ?: return
        val sosRevealName = settings.sosRevealName
        val id = mesh.call {
            it.sendSos(text, location, batteryPct, locatedAt = locatedAtMs, revealName = sosRevealName)
        }
        setMySos(MySos(
            id.toString(), now(), text, null, 0, null, location, locatedAtMs,
            sharing = shareLocation,
        ))
        // Location sharing starts only when requested. The internet may switch on because the SOS
        // is now live, for example in SOS_ONLY mode.
        if (shareLocation) tracker.start(location, locatedAtMs)
        syncInternet()
        val touched = notifyContacts(text, location, locatedAtMs, cancelled = false)
        // The number of contacts notified is stored on the SOS after the sends.
        setMySos(mySos?.copy(contactsNotified = touched))
    }

    override fun setSosSharing(on: Boolean) {
        onThread {
            val cur = mySos
            // Anulowany SOS nie zmienia udostępniania.
            val live = if (cur?.cancelledAtSec != null) null else cur
            if (live == null) return@onThread
            setMySos(live.copy(sharing = on))
            // For a queued SOS only the flag changes. The tracker starts later, when the SOS is
            // sent.
            if (live.queued) {
                // SOS wciąż czeka na uruchomienie.
                showStarting()
                return@onThread
            }
            if (on) tracker.start(live.location, live.locatedAtMs) else tracker.stop()
        }
    }

    override fun updateSosLocation(location: GeoPoint, locatedAtMs: Long) {
        onThread { sendSosPosition(location, locatedAtMs) }
    }

    internal suspend fun sendSosPosition(location: GeoPoint, locatedAtMs: Long) {
        // Each position update goes out as a new SOS packet. Its id becomes the current id, and it
        // is added to packetIds.
        val s = mySos?.takeIf { it.cancelledAtSec == null } ?: return
        // Zakolejkowany SOS jeszcze nie wyszedł — zapamiętaj tylko najnowszą pozycję.
        if (s.queued) {
            setMySos(s.copy(location = location, locatedAtMs = locatedAtMs))
            showStarting()
            return
        }
        val active = runtime ?: return
        val reveal = settings.sosRevealName
        val packetId = active.call { engine ->
            engine.sendSos(s.text, location, batteryPct, locatedAt = locatedAtMs, revealName = reveal)
        }.toString()
        setMySos(
            s.copy(
                id = packetId,
                location = location,
                locatedAtMs = locatedAtMs,
                packetIds = s.packetIds + packetId,
                updatesSent = s.updatesSent + 1,
            )
        )
        tracker.sent(location, locatedAtMs)
        notifyContacts(s.text, location, locatedAtMs, cancelled = false)
    }

    override fun cancelSos() {
        onThread {
            val s = mySos ?: return@onThread
            // Tracking stops whether the SOS was queued or sent.
            tracker.stop()
            // Był zakolejkowany i nigdy nie został wysłany — nie ma nic po drugiej stronie do odwołania.
            if (s.queued) {
                setMySos(null)
                showStarting()
                return@onThread
            }
            // Roześlij odwołanie w sieci mesh, potem powiadom kontakty.
            val reveal = settings.sosRevealName
            // The cancellation refers to s.id, which after location updates is the id of the
            // latest update packet.
            runtime?.call { engine -> engine.sendSos(tr("SOS odwołany"), null, null, PacketId.fromHex(s.id), revealName = reveal) }
            val cancellationContacts = notifyContacts(tr("SOS odwołany"), null, null, cancelled = true)
            setMySos(s.copy(cancelledAtSec = now(), contactsNotified = cancellationContacts))
            // syncInternet runs after the SOS is marked cancelled, so SOS_ONLY mode drops the
            // internet.
            scope.launch { syncInternet() }
        }
    }

    override fun dismissMySos() = onThread {
        // Dropping the SOS also lets syncInternet switch off the internet in SOS_ONLY mode.
        tracker.stop(); setMySos(null)
        syncInternet()
        // Bez działającego runtime przywróć ekran startowy.
        if (runtime == null) showStarting()
    }

    private suspend fun notifyContacts(text: String?, location: GeoPoint?, locatedAtMs: Long?, cancelled: Boolean): Int {
        // Gdy internet jest wyłączony, kontakty nie są powiadamiane.
        if (prefs.state.value.internetMode == InternetMode.OFF) return 0
        val active = runtime ?: return 0
        val locationUnverified = settings.sosLocationUnverified
        // Klucze odbiorców SOS, dla których znamy profil.
        val targets = Relations.sosRecipients(verified, pasted, blocked, locationUnverified, hiddenFrom).mapNotNull { profiles[it]?.keys }
        active.call { engine ->
            targets.forEach { keysFor ->
                engine.sendSosToContact(
                    keysFor,
                    text,
                    location,
                    batteryPct,
                    locatedAtMs,
                    cancelled,
                    locationUnverified,
                )
            }
        }
        return targets.size
    }

    override fun updateProfile(name: String, status: String?) {
        onThread {
            // The status is trimmed, and a blank one becomes null.
            val n = name.trim(); val s = status?.trim()?.ifBlank { null }
            prefs.update { it.copy(displayName = n, status = s) }
            runtime?.updateProfile(n, s)
            // The short pause comes before hidden users send presence to the contacts now in the
            // mesh.
            delay(100)
            // Ukryci: wyślij obecność kontaktom, którzy są teraz w sieci mesh.
            if (settings.hidden) {
                val targets = Relations.presenceTargets(verified, blocked, hiddenFrom).filter { it in inMesh }.mapNotNull { profiles[it]?.keys }
                runtime?.call { engine -> targets.forEach { keys -> engine.sendPresence(keys) } }
            }
        }
    }

    override fun updateSettings(transform: (MeshSettings) -> MeshSettings) = onThread {
        val updated = transform(settings)
        // A change of relay also counts, so the engine is reconfigured when either field changes.
        val batteryChanged = settings.battery != updated.battery || settings.relay != updated.relay
        val toggledHidden = settings.hidden != updated.hidden
        // The new settings are stored in memory and in prefs before the engine is told.
        settings = updated
        prefs.update { it.copy(mesh = settings) }
        if (batteryChanged) applyProfile()
        if (toggledHidden) {
            val hidden = updated.hidden
            runtime?.call { it.setHiddenFromStrangers(hidden) }
            addLog(if (hidden) "ukryto przed obcymi: obcy widzą tylko kropkę" else "widoczny dla wszystkich w pobliżu")
        }
    }

    override fun connectTo(host: String, port: Int) = onThread {
        // Saves the address and dials it over the LAN transport; the result comes back in onDial.
        connectToPeer(host, port)
    }

    internal suspend fun onDial(host: String, port: Int, result: TcpTransport.DialResult) {
        // A connection waits 2.5 seconds, then lists the names of active LAN peers with known
        // profiles. Failures are mapped to a message by exception type.
        connectStatus = when (result) {
            TcpTransport.DialResult.Connected,
            TcpTransport.DialResult.AlreadyConnected -> {
                // Give the HOP node time to answer before listing named LAN peers.
                delay(2_500)
                val names = runtime?.call { engine ->
                    engine.links()
                        .filter { it.linkId.startsWith("lan:") && it.active }
                        .mapNotNull { info -> info.peer?.let { engine.knownProfile(it) }?.displayName }
                        .distinct()
                } ?: emptyList()
                if (names.isNotEmpty()) {
                    tr("Połączono: {0}", names.joinToString())
                } else {
                    tr("Połączenie TCP z {0}:{1} jest, czekam na odpowiedź węzła HOP…", host, port)
                }
            }

            TcpTransport.DialResult.NotRunning -> tr("Transport Wi‑Fi nie działa — sprawdź, czy telefon jest połączony z Wi‑Fi.")
            is TcpTransport.DialResult.Failed -> when (val error = result.error) {
                is SocketTimeoutException ->
                    tr("Brak odpowiedzi z {0}:{1}. Komputer jest w innej sieci albo blokuje go zapora.", host, port)

                is ConnectException ->
                    if (error.message?.contains("ECONNREFUSED") == true)
                        tr("Odmowa połączenia: na {0} nie działa węzeł HOP na porcie {1}.", host, port)
                    else tr("Nie można połączyć z {0}:{1} ({2}).", host, port, error.message.orEmpty())

                is NoRouteToHostException ->
                    tr("Brak trasy do {0} — telefon i komputer są w różnych sieciach.", host)

                is UnknownHostException ->
                    tr("Nieznany adres: {0}.", host)

                else ->
                    tr("Nie udało się połączyć z {0}:{1} ({2}: {3}).", host, port, error::class.java.simpleName, error.message.orEmpty())
            }
        }
        // Every outcome is logged, including the connected ones.
        addLog(connectStatus ?: "")
    }

    override fun permissionsChanged() {
        onThread { checkTransports() }
    }

    private suspend fun startedTransports(runtime: MeshRuntime): Set<String> = runtime.call {
        // Read on the engine's thread through runtime.call.
        runtime.usableTransports()
    }
    /**
     * A restartable transport reports whether its inner one is available. Any other is asked
     * directly, and an exception counts as unavailable.
     */
    private fun usable(t: MeshTransport): Boolean = if (t is RestartableTransport)
        t.innerAvailable() else runCatching { t.isAvailable() }.getOrDefault(false)

    private fun MeshRuntime.usableTransports(): Set<String> =
        transportManager.transports.filter { usable(it) }.map { it.id }.toSet()

    internal suspend fun checkTransports() {
        val runtime = runtime ?: return
        val usable = runtime.usableTransports()
        // Only transports that became usable since the last check are returned.
        val added = transportWatch.check(usable, System.currentTimeMillis())
        if (added.isEmpty()) return
        // When every newly usable transport can be restarted in place, restart only those;
        // otherwise rebuild all transports.
        val ours = runtime.transportManager.transports.filterIsInstance<RestartableTransport>()
            .filter { it.id in added }
        // Example: if only "ble" was added and it is restartable, only ble restarts. If "inet" was
        // added, it is not wrapped, so every transport is refreshed and the baseline is read
        // again.
        if (ours.size == added.size) {
            addLog("nowe łącze radiowe dostępne → uruchamiam: ${added.joinToString()}")
            runtime.call { ours.forEach { it.restart() } }
            return
        }
        addLog("nowe łącze dostępne → uruchamiam transporty ponownie")
        runtime.refreshTransports()
        val usableNow = startedTransports(runtime)
        transportWatch.started(usableNow)
    }

    private fun canConnectBluetooth(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    override fun voiceRooms(): VoiceRooms? = null

    /** Recompute the Bluetooth audio state, and log it only when it changes. */
    private fun updateBtAudio() {
        // Without an adapter, the connect permission or an enabled radio, every profile counts as
        // disconnected.
        val bt = context.getSystemService(BluetoothManager::class.java)?.adapter
        val on = bt != null && canConnectBluetooth() && runCatching { bt.isEnabled }.getOrDefault(false)

        // Whether a Bluetooth profile is connected, false when Bluetooth is off.
        fun connected(profile: Int): Boolean =
            on && runCatching {
                bt!!.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED
            }.getOrDefault(false)

        // Car mode comes from the current UI mode type.
        val carMode = (context.getSystemService(UiModeManager::class.java)
            ?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_CAR)
        val audio = BluetoothCoexistence.Audio(
            a2dp = connected(BluetoothProfile.A2DP),
            headset = connected(BluetoothProfile.HEADSET),
            leAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                connected(BluetoothProfile.LE_AUDIO),
            carMode = carMode,
        )
        // The change is logged through addLogAsync, because the broadcast receiver also calls
        // this.
        if (audio != btAudio) addLogAsync("bluetooth: " + audio.describe())
        btAudio = audio
        // While Bluetooth audio is active, the coexistence demand is set on RadioDemand.
        RadioDemand.set(coexist = audio.active)
    }

    /**
     * Refresh the Bluetooth diagnostics lines.
     *
     * Each probe is wrapped, so one transport failing does not blank the rest.
     */
    internal fun bluetoothTick() {
        // The audio state is refreshed first, so the first line is current.
        updateBtAudio()
        val bt = context.getSystemService(BluetoothManager::class.java)?.adapter
        // The name is read only with the connect permission. A failed read passes null.
        adapterName.observe(if (bt != null && canConnectBluetooth()) runCatching { bt.name }.getOrNull() else null)
        bluetoothDiag =
            listOf(btAudio.describe(), adapterName.line()) +
                (bleTransport?.let { runCatching { it.diagnostics() }.getOrNull() }
                    ?: listOf("ble: not created")) +
                (nearbyTransport?.let { runCatching { it.diagnostics() }.getOrNull() }
                    ?: emptyList())
    }

    //  radio + power demand, from system broadcasts

    /** Watch for radio/power-state changes and feed them to LinkRecovery + RadioDemand. */
    private fun watchRadios() {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED)
            addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
            addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
        }

        // When the interactive state cannot be read, the screen counts as on.
        val screenOn = context.getSystemService(PowerManager::class.java)?.isInteractive != false
        RadioDemand.set(screenOn = screenOn)
        updateBtAudio()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Screen, unlock and audio actions return here. The rest fall through to the
                // second when, which hands its work to the worker scope.
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        RadioDemand.set(screenOn = true)
                        recover(LinkRecovery.Trigger.SCREEN_ON)
                        return
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        RadioDemand.set(screenOn = false)
                        return
                    }
                    Intent.ACTION_USER_PRESENT -> {
                        recover(LinkRecovery.Trigger.USER_PRESENT)
                        return
                    }
                    // Audio profile and car-mode changes only move the Bluetooth audio state.
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                    ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED,
                    UiModeManager.ACTION_ENTER_CAR_MODE,
                    UiModeManager.ACTION_EXIT_CAR_MODE,
                    -> {
                        updateBtAudio()
                        return
                    }
                }
                when (intent.action) {
                    PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> onThread { checkSystemSaverOnReceive() }
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // A radio toggle moves the audio state too.
                        updateBtAudio()
                        onThread { recheckTransportsOnReceive() }
                    }
                    else -> onThread { checkTransportsOnReceive() }
                }
            }
        }
        // A failed registration is ignored. Radio changes are then noticed only through other
        // triggers.
        runCatching {
            ContextCompat.registerReceiver(context.applicationContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun addContact(card: ProfileCard, scannedInPerson: Boolean) = onThread { addContactNow(card, scannedInPerson) }

    private suspend fun addContactNow(card: ProfileCard, scannedInPerson: Boolean) {
        val hex = card.nodeId.hex()

        // Our own card is never added.
        if (hex == identity.nodeId.hex()) return // never add ourselves

        // Keep the known profile only when it is newer than the given one.
        val known = profiles[hex]
        // The given card replaces the known one when it is as new or newer. A newer known card is
        // kept.
        if (known == null || known.issuedAt <= card.issuedAt) profiles[hex] = card

        // An in-person scan records when the contact was first verified.
        if (scannedInPerson && hex !in verified) {
            // verifiedAt is recorded only for the first in-person verification of a key.
            verifiedAt[hex] = System.currentTimeMillis()
        }

        if (scannedInPerson) {
            // An in-person scan verifies the key, clears pasted and removes it from the reverify
            // list. A paste marks it pasted unless it is already verified.
            verified.add(hex); pasted.remove(hex); reverify = reverify - hex
        } else if (hex !in verified) pasted.add(hex) // paste-only, unless already in-person verified
        // Every added contact is also accepted, so its messages are not requests.
        accepted.add(hex)
        // Import the profile and wait for it before saving the contact.

        runtime?.call { it.importProfile(card) }
        saveContact(hex)

        // A verified contact gets presence over the relay at once when the internet link is up in
        // ALWAYS mode.
        if (hex in verified && internet.connected && prefs.state.value.internetMode == InternetMode.ALWAYS) {
            runtime?.call { it.sendPresence(card.keys, true) }
        }
        addLog((if (scannedInPerson) "zweryfikowano kodem: " else "dodano z wklejonego kodu: ") + card.displayName + " (" + hex.take(8) + ")")
    }

    /**
     * Maps node keys to partner UI and lapses, with the list of partner names. publish builds it
     * and the name checks read it.
     */
    class PartnerView(
        val certs: Map<String, PartnerUi> = emptyMap(),
        val lapses: Map<String, PartnerLapse> = emptyMap(),
        val names: List<String> = emptyList(),
    )
}
