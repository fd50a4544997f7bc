package app.hop.runtime

import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.Clock
import app.hop.core.model.KeyBundle
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.ProfileText
import app.hop.core.model.RandomSource
import app.hop.core.model.SystemClock
import app.hop.core.model.SystemRandom
import app.hop.core.model.TransportKind
import app.hop.core.model.toHex
import app.hop.core.nfc.NfcCredentials
import app.hop.core.partner.CertCheck
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.mesh.BatteryProfile
import app.hop.mesh.ImportedContact
import app.hop.mesh.Invite
import app.hop.mesh.MeshConfig
import app.hop.mesh.MeshEngine
import app.hop.mesh.MeshEvent
import app.hop.mesh.MeshStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

/**
 * Runs a [MeshEngine] over real [MeshTransport]s.
 *
 * All engine access is posted to one dispatcher so callbacks from transports
 * never race the engine's routing state.
 */
class MeshRuntime(
    private val identity: IdentityKeys,
    private val displayName: String,
    private val crypto: CryptoProvider,
    store: MeshStore,
    transports: List<MeshTransport>,
    private var config: MeshConfig = MeshConfig(),
    internal val clock: Clock = SystemClock,
    private val random: RandomSource = SystemRandom,
    private val tickIntervalMs: Long = 1_000,
    baseDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val onEngineCreated: (MeshEngine) -> Unit = {},
    inboundLimits: InboundLimits = InboundLimits(),
) {
    // One thread for engine state.
    private val engineDispatcher = baseDispatcher.limitedParallelism(1)

    /**
     * Decorates the journal so verification outlives mailbox cleanup — see
     * [VerificationKeepingStore].
     */
    private val store: MeshStore = VerificationKeepingStore(store)

    /**
     * An uncaught exception in one task must not take down the dispatch loop:
     * it is counted and logged instead.
     */
    private val crashGuard = CoroutineExceptionHandler { _, ex ->
        failures++
        deliver(
            MeshEvent.Log(
                at = clock.nowMillis(),
                level = MeshEvent.Log.Level.WARN,
                text = "runtime task failed: ${ex::class.simpleName}: ${ex.message}",
            ),
        )
    }
    // SupervisorJob keeps one failed child from cancelling its siblings or the queue consumer
    // below; crashGuard counts and logs the failure instead.
    private val scope =
        CoroutineScope(SupervisorJob() + engineDispatcher + crashGuard)
    // Unbounded, so trySend from engine callbacks only fails once the channel is closed; the
    // pending bounds below cap what can pile up.
    private val queue = Channel<MeshEvent>(Channel.UNLIMITED)
    // Engine work never blocks: events only ever go into the unbounded queue
    // with trySend.
    private val pendingProfiles = HashMap<NodeId, MeshEvent.ProfileLearned>()
    // Each of these mirrors what is queued and not yet forwarded, and is cleared by the consumer
    // loop when that event leaves the queue.
    private val pendingPresence = HashSet<NodeId>()
    private var pendingLogs = 0
    private var topologyPending = false
    // emit suspends the consumer once these 256 slots are full, so a slow collector holds back the
    // queue.
    private val _events = MutableSharedFlow<MeshEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<MeshEvent> = _events

    private var engine: MeshEngine? = null

    /** Tasks that failed on the runtime scope, ticks included. */
    var failures: Long = 0L
        private set

    /** Events dropped because their pending bound was full. */
    var skippedEvents: Long = 0L
        private set

    /** Engine builds that threw. */
    var engineStartFailures: Long = 0L
        private set
    private var retry: Job? = null
    private var ticker: Job? = null
    private var currentFullName: String? = null
    private var currentPartnerCert: ByteArray? = null
    private var currentStatus: String? = null
    private var wanted = false
    private var inboxRedelivered = false

    val transportManager: TransportManager =
        TransportManager(transports, ::post, inboundLimits)

    var profile: BatteryProfile = BatteryProfile.BALANCED
        private set
    private var currentName: String =
        ProfileText.displayName(displayName) ?: MeshEngine.defaultName(identity.nodeId)
    /**
     * Rooms this device has open, by hex id.
     *
     * Reopened on every engine rebuild.
     */
    private val currentVoiceRooms = LinkedHashMap<String, OpenRoom>()

    /** Requires the engine dispatcher. */
    private fun deliver(event: MeshEvent) {
        // Requires the engine dispatcher because these counters and sets are shared, unlocked,
        // with the consumer loop.
        when (event) {
            // A busy mesh can generate logs far faster than anyone reads them;
            // bounding them keeps memory flat.
            is MeshEvent.Log ->
                if (pendingLogs >= MAX_PENDING_LOGS) {
                    return
                } else {
                    pendingLogs++
                }
            // A burst of topology changes collapses into one pending event.
            is MeshEvent.TopologyChanged ->
                if (topologyPending) {
                    return
                } else {
                    topologyPending = true
                }
            else -> {}
        }
        // One pending profile per node, the newest replacing the queued one.
        // Bounded; past the bound the event is counted as skipped.
        when (event) {
            is MeshEvent.ProfileLearned -> {
                val id = event.profile.nodeId
                // The queue already holds an event for this node; swapping the map entry makes the
                // consumer forward this newer one in its place.
                if (pendingProfiles.containsKey(id)) {
                    pendingProfiles[id] = event
                    return
                }
                if (pendingProfiles.size >= MAX_PENDING_PROFILES) {
                    skippedEvents++
                    return
                }
                pendingProfiles[id] = event
            }
            // One pending presence change per node, with the same bound.
            is MeshEvent.PresenceChanged -> {
                // While one change for a node is queued, later ones are dropped without counting
                // toward skippedEvents.
                if (event.nodeId in pendingPresence) return
                if (pendingPresence.size >= MAX_PENDING_PROFILES) {
                    skippedEvents++
                    return
                }
                pendingPresence.add(event.nodeId)
            }
            else -> {}
        }
        queue.trySend(event)
    }

    init { scope.launch {
        for (event in queue) {
            // Forwards the newest profile stored for the node; the fallback covers an entry
            // already taken by an earlier queued event.
            val forward =
                when (event) {
                    is MeshEvent.ProfileLearned ->
                        pendingProfiles.remove(event.profile.nodeId) ?: event
                    is MeshEvent.PresenceChanged -> {
                        pendingPresence.remove(event.nodeId)
                        event
                    }
                    is MeshEvent.Log -> {
                        // Frees a log slot so deliver accepts new logs again.
                        pendingLogs--
                        event
                    }
                    is MeshEvent.TopologyChanged -> {
                        topologyPending = false
                        event
                    }
                    else -> event
                }
            // With no collector an emitted event would be lost; wait for the
            // first one instead, so events are delayed rather than dropped.
            if (_events.subscriptionCount.value == 0) {
                _events.subscriptionCount.first { it > 0 }
            }
            _events.emit(forward)
        }
    } }

    // wanted blocks a second bringUp while a retry is still pending.
    fun start() = post {
        if (engine == null && !wanted) {
            wanted = true
            bringUp()
        }
    }

    /**
     * Building the engine can throw. Instead of leaving the runtime without an
     * engine, this retries with an exponential backoff capped at
     * [MAX_RETRY_MS]; the retry runs on the runtime scope, so stopping or
     * closing cancels it.
     */
    private fun bringUp(attempt: Int = 0) {
        // Only one retry timer lives at a time, even when bringUp is reached from reconfigure.
        retry?.cancel()
        retry = null
        // A retry that wakes after stop or close finds wanted false and does nothing.
        if (!wanted || engine != null) return
        val engine =
            try {
                newEngine()
            } catch (ex: Exception) {
                // newEngine sets engine before redeliverInbox and can still throw there, so the
                // field is cleared.
                this.engine = null
                // Counted apart from runtime task failures.
                engineStartFailures++
                // 1, 2, 4, 8, 16 s, then at most MAX_RETRY_MS.
                val delayMs = (1_000L shl attempt.coerceAtMost(5)).coerceAtMost(MAX_RETRY_MS)
                deliver(
                    MeshEvent.Log(
                        at = clock.nowMillis(),
                        level = MeshEvent.Log.Level.WARN,
                        text = "engine start failed (${ex::class.simpleName}: " +
                            "${ex.message}), retrying in ${delayMs / 1000} s",
                    ),
                )
                // Each failure raises attempt; the shift is clamped at 5, so 1000 shl 5 = 32000 ms
                // is cut to 30000 and the shift never overflows.
                retry = scope.launch {
                    delay(delayMs)
                    bringUp(attempt + 1)
                }
                return
            }
        // The engine is attached before transports start, and ticking begins only after both.
        transportManager.attach(engine)
        transportManager.startAll(profile)
        startTicker()
    }

    /** Whether an engine is currently built, checked on the engine dispatcher. */
    suspend fun engineRunning(): Boolean =
        withContext(engineDispatcher) { engine != null }

    /**
     * Probes links through the engine; 0 when no engine is running. See
     * [MeshEngine.probeLinks].
     */
    suspend fun probeLinks(
        quietMs: Long,
        timeoutMs: Long,
        kinds: (TransportKind) -> Boolean = { true },
    ): Int = withContext(engineDispatcher) {
        engine?.probeLinks(quietMs, timeoutMs, kinds) ?: 0
    }

    private fun startTicker() {
        // Cancels the loop from an earlier build so rebuilds never stack two tickers.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                delay(tickIntervalMs)
                // A failing tick is reported through the crash guard instead
                // of ending the loop.
                try {
                    // Null while stopped or between builds; the loop keeps running and skips the
                    // tick.
                    engine?.tick()
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    crashGuard.handleException(coroutineContext, ex)
                }
            }
        }
    }

    private fun newEngine(): MeshEngine {
        val e = MeshEngine(
            identity = identity,
            displayName = currentName,
            crypto = crypto,
            sink = transportManager.sink,
            store = store,
            clock = clock,
            random = random,
            config = config,
        )
        // deliver requires the engine dispatcher, which holds as long as the engine calls
        // listeners from its own calls.
        e.addListener(::deliver)
        // Re-apply user state so it survives engine rebuilds.
        currentStatus?.let { e.updateProfile(currentName, it) }
        e.fullName = currentFullName
        val cached = currentPartnerCert
        if (cached != null) e.setPartnerCert(cached)
        for (room in currentVoiceRooms.values) {
            // A single unwritable room must not block the rebuild carrying it.
            runCatching { e.openVoiceRoom(room.payload, room.withPartnerCert, room.hotspotInNearby) }
        }
        // A throw here skips assigning engine; bringUp then counts it and retries.
        onEngineCreated(e)
        engine = e
        // The inbox is redelivered once per runtime, on the first engine built.
        if (!inboxRedelivered) {
            // Set before the call, so a throwing redelivery is not repeated on a later build.
            inboxRedelivered = true
            e.redeliverInbox()
        }
        return e
    }

    fun confirmDelivered(id: PacketId, sender: NodeId) = post { engine?.confirmDelivered(id, sender) }

    @Deprecated("Ids are not unique across authors: pass the sender", ReplaceWith("confirmDelivered(id, sender)"))
    fun confirmDelivered(id: PacketId) = post { engine?.confirmDelivered(id) }

    fun updateProfile(name: String, status: String?): Boolean {
        // Validated on the caller's thread; a rejected name posts nothing and returns false.
        val displayName = ProfileText.displayName(name) ?: return false
        val profileStatus = ProfileText.status(status)
        post {
            currentName = displayName
            currentStatus = profileStatus
            engine?.updateProfile(displayName, profileStatus)
        }
        return true
    }

    /** Read from the live engine on the engine dispatcher. */
    suspend fun currentInvite(): Invite = call { it.currentInvite() }

    /** Read from the live engine on the engine dispatcher. */
    suspend fun nfcCredentials(): NfcCredentials = call { it.nfcCredentials() }

    suspend fun importContact(code: String, origin: ContactCode.Origin): ImportedContact =
        call { it.importContact(code, origin) }

    fun setFullName(name: String?, verifiedContacts: Collection<KeyBundle> = emptyList()) {
        post {
            val current = engine
            // Without an engine only the normalised name is kept and verifiedContacts is ignored.
            if (current == null) {
                currentFullName = ProfileText.fullName(name)
            } else {
                current.setFullName(name, verifiedContacts)
                // Takes the engine's resulting value, which may differ from name.
                currentFullName = current.fullName
            }
        }
    }

    /**
     * Suspends until the engine has judged the cert, and returns the verdict
     * straight to the caller. Without an engine the cert is kept for the next
     * one and null is returned.
     */
    suspend fun setPartnerCert(bytes: ByteArray): CertCheck? =
        withContext(engineDispatcher) {
            val e = engine
            if (e == null) {
                // Stored unchecked; the next build applies it and ignores the verdict. The copy
                // keeps later changes to the caller's array out of the cache.
                currentPartnerCert = bytes.copyOf()
                null
            } else {
                // An invalid cert leaves the previously cached one in place.
                e.setPartnerCert(bytes).also { if (it.valid) currentPartnerCert = bytes.copyOf() }
            }
        }

    fun clearPartnerCert() {
        post {
            currentPartnerCert = null
            engine?.clearPartnerCert()
        }
    }

    suspend fun openVoiceRoom(
        payload: VoiceRoomPayload,
        withPartnerCert: Boolean = true,
        hotspotInNearby: Boolean = false,
    ): PacketId? =
        withContext(engineDispatcher) {
            // Thrown to the caller as IllegalArgumentException.
            require(!payload.closed) { "use closeVoiceRoom" }
            val current = engine
            val id =
                current?.openVoiceRoom(payload, withPartnerCert, hotspotInNearby)
            // Recorded even with no engine, so the room opens on the next build; null is returned
            // then.
            currentVoiceRooms[
                payload.roomId.toHex()] =
                OpenRoom(payload, withPartnerCert, hotspotInNearby)
            id
        }

    /** Apply a participant-count update to an already-open room. */
    fun setVoiceRoomParticipants(roomId: ByteArray, count: Int?) = post {
        val key = roomId.toHex()
        currentVoiceRooms[key]?.let { room ->
            currentVoiceRooms[key] =
                OpenRoom(
                    room.payload.copy(participants = count?.coerceIn(0, VoiceRoomPayload.MAX_PARTICIPANTS)),
                    room.withPartnerCert,
                    room.hotspotInNearby,
                )
        }
        engine?.setVoiceRoomParticipants(roomId, count)
    }

    fun closeVoiceRoom(roomId: ByteArray) =
        post {
            currentVoiceRooms.remove(roomId.toHex())
            engine?.closeVoiceRoom(roomId)
        }

    // Rebuilds with the same config and profile, restarting every transport.
    // Reads them on the engine dispatcher, after any change posted before it.
    fun refreshTransports(): Unit = post { reconfigure(config, profile) }

    fun stop() = post(::stopNow)

    /** Stops in place, without posting; must run on the engine dispatcher. */
    private fun stopNow() {
        // Cleared first so a retry already queued returns without building.
        wanted = false
        retry?.cancel()
        retry = null
        ticker?.cancel()
        transportManager.stopAll()
        // User state such as name, status, cert and rooms is kept for the next start.
        engine = null
    }

    /**
     * Runs [block] against the live engine on the engine dispatcher and returns
     * its result; throws [IllegalStateException] when no engine is running.
     */
    suspend fun <T> call(block: (MeshEngine) -> T): T =
        withContext(engineDispatcher) {
            val e = engine ?: throw IllegalStateException("runtime not started")
            block(e)
        }

    fun post(block: () -> Unit) {
        // Fire-and-forget: tasks run one at a time on the engine dispatcher, and a throw goes to
        // crashGuard. After close the scope is cancelled, so the block never runs.
        scope.launch { block() }
    }

    // Applied to running transports without rebuilding the engine.
    fun setProfile(newProfile: BatteryProfile) = post {
        profile = newProfile
        transportManager.setProfile(newProfile)
    }

    fun reconfigure(newConfig: MeshConfig, newProfile: BatteryProfile = profile) = post {
        config = newConfig
        profile = newProfile
        // While stopped, the new settings are only stored for the next start.
        if (!wanted) return@post
        // Rebuild the engine and transports with the new settings.
        ticker?.cancel()
        transportManager.stopAll()
        // Cleared so bringUp's guard lets the rebuild through.
        engine = null
        bringUp()
    }

    /**
     * A room this device has open, with the options it was opened with, so it
     * can be reopened on an engine rebuild.
     */
    private class OpenRoom(
        val payload: VoiceRoomPayload,
        val withPartnerCert: Boolean,
        val hotspotInNearby: Boolean,
    )

    fun close() {
        /**
         * The scope is cancelled only after stopNow finishes, so transports are stopped before the
         * queue consumer ends.
         */
        scope.launch { stopNow() }.invokeOnCompletion { scope.cancel() }
    }

    private companion object {
        /** Bound on queued profile and presence events. */
        const val MAX_PENDING_PROFILES = 512
        /**
         * Bound on queued log events; further logs are dropped uncounted.
         */
        const val MAX_PENDING_LOGS = 256
        /** Longest wait between engine start retries. */
        const val MAX_RETRY_MS = 30_000L
    }
}
