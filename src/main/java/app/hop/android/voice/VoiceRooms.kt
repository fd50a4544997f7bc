package app.hop.android.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import app.hop.android.i18n.tr
import app.hop.android.location.Positioning
import app.hop.android.model.Author
import app.hop.android.voice.audio.AudioSession
import app.hop.android.voice.audio.VoiceCapture
import app.hop.android.voice.audio.VoicePlayout
import app.hop.android.voice.net.SocketBinder
import app.hop.android.voice.net.VoiceHost
import app.hop.android.voice.net.VoiceParticipant
import app.hop.android.voice.wifi.HotspotJoinAttempts
import app.hop.android.voice.wifi.HotspotJoinPlan
import app.hop.android.voice.wifi.HotspotPermission
import app.hop.android.voice.wifi.HotspotSecurity
import app.hop.android.voice.wifi.JoinMethod
import app.hop.android.voice.wifi.LocalAddresses
import app.hop.android.voice.wifi.RoomHostWifi
import app.hop.android.voice.wifi.RoomNsd
import app.hop.android.voice.wifi.RoomP2pJoin
import app.hop.android.voice.wifi.RoomWifiJoin
import app.hop.android.voice.wifi.VoiceWifiDiag
import app.hop.android.voice.wifi.WifiDirectPlan
import app.hop.android.voice.wifi.wifiDirectAvailable
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.NodeId
import app.hop.core.model.SenderTrust
import app.hop.core.model.SystemRandom
import app.hop.core.model.toHex
import app.hop.core.protocol.Packet
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.ControlMessage
import app.hop.core.voice.JoinFailure
import app.hop.core.voice.RoomAnnouncement
import app.hop.core.voice.RoomCheck
import app.hop.core.voice.RoomIds
import app.hop.core.voice.RoomLink
import app.hop.core.voice.RoomLinkProblem
import app.hop.core.voice.RoomPassword
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class VoiceRooms(internal val context: Context, private val crypto: CryptoProvider, internal val hooks: Hooks) {

    /**
     * One thread runs all work in order. SupervisorJob keeps one failed child from cancelling the
     * rest, and the handler logs uncaught exceptions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1) + VoiceRoomsExceptionHandler(CoroutineExceptionHandler))

    /** The room as the UI sees it, or null when there is nothing to show. */
    private val _session = MutableStateFlow<VoiceSessionUi?>(null)
    val session: StateFlow<VoiceSessionUi?> = _session

    private val prefs = context.getSharedPreferences("hop_voice", Context.MODE_PRIVATE)

    /** The display name from the own public card, or null when it is hidden or can't be read. */
    suspend fun ownName(): String? =
        runCatching { hooks.publicCard() }.getOrNull()?.takeUnless { it.hidden }?.displayName

    fun recentDrafts(): List<RoomDraft> = RoomDrafts.decodeRecent(prefs.getString(KEY_RECENT, null))

    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice

    fun notice(text: String) { _notice.value = Notice(text, now()) }

    /**
     * Set when the app was killed while hosting. The stored flag is cleared as soon as it
     * has been read, so the notice shows only once.
     */
    private val _killedNotice = MutableStateFlow(
        prefs.getBoolean(KEY_HOST_OPEN, false).also { if (it) prefs.edit().remove(KEY_HOST_OPEN).apply() }
    )
    val killedNotice: StateFlow<Boolean> = _killedNotice

    /** A join the UI still has to deal with. */
    val pendingJoin = MutableStateFlow<PendingJoin?>(null)

    private val wrongPasswords = WrongPasswordTries()

    fun dismissKilledNotice() { _killedNotice.value = false }

    /** The host left their own room's screen — say what that does. Shown once. */
    fun hostLeftScreen() {
        // Only a host has a room that keeps running.
        if (hosting == null) return
        // The flag is stored before the notice, so the note appears at most once per install.
        if (prefs.getBoolean(KEY_BACK_NOTE, false)) return
        prefs.edit().putBoolean(KEY_BACK_NOTE, true).apply()
        notice(tr("Pokój działa dalej. Wrócisz do niego z paska na dole."))
    }

    /** The earcons — on unless switched off. */
    var earcons: Boolean
        get() = prefs.getBoolean(KEY_EARCONS, true)
        set(on) { prefs.edit().putBoolean(KEY_EARCONS, on).apply() }

    // ---- state ---------------------------------------------------------------------

    private var hosting: Hosting? = null

    /** The host's password, kept as characters so it can be wiped. */
    @Volatile
    private var hostPasswordChars: CharArray? = null

    /** The host's password as text, if one is set. */
    fun hostPasswordText(): String? = hostPasswordChars?.concatToString()

    private fun setHostPassword(text: String?) {
        // Wipe the old characters before replacing them. A blank or whitespace-only password
        // becomes null.
        hostPasswordChars?.fill('\u0000')
        hostPasswordChars = text?.trim()?.takeIf { it.isNotEmpty() }?.toCharArray()
    }

    /**
     * The room id stored for this name, mode and password setting, or a fresh one.
     * The used id moves to the front; at most 16 are kept.
     */
    private fun rememberedRoomId(d: RoomDraft): ByteArray {
        val key = RoomIds.settingsKey(d.name, d.mode, d.passwordOn)
        // Stored as one "key\tidhex" line per room. Lines without exactly two tab-separated fields
        // are skipped, so an empty store gives no entries.
        val entries = (prefs.getString(KEY_ROOM_IDS, null) ?: "").lines().mapNotNull { line ->
            line.split('\t').takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }
        // A fresh id is made when no entry matches or the stored text doesn't parse.
        val id = entries.firstOrNull { it.first == key }?.second?.let { RoomIds.parse(it) }
            ?: RoomIds.fresh(SystemRandom)
        // The used key goes first and the others keep their order, so a 17th distinct setting
        // drops the one used least recently.
        val kept = (listOf(key to id.toHex()) + entries.filter { it.first != key }).take(16)
        prefs.edit().putString(KEY_ROOM_IDS, kept.joinToString("\n") { "${it.first}\t${it.second}" }).apply()
        return id
    }

    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= 29

    internal fun now(): Long = System.currentTimeMillis()

    /** Applies [f] to the session, if there is one. */
    internal fun update(f: (VoiceSessionUi) -> VoiceSessionUi) {
        // With no session, f is never called.
        val value = _session.value ?: return
        _session.value = f(value)
    }

    internal var joined: Joined? = null

    /** Debug only: create rooms in loopback mode. */
    @Volatile
    var debugLoopbackCreate = false


    // Otwiera pokój jako gospodarz: sprawdza wsparcie i uprawnienia, uruchamia sieć,
    // otwiera port, ogłasza pokój i ustawia stan sesji.
    fun create(
        draft: RoomDraft,
        onStep: (CreateStep) -> Unit,
        onResult: (CreateProblem?) -> Unit,
        loopback: Boolean = false,
    ): Job = scope.launch {
        // Results are always delivered on the main thread. Posting them through a separate launch
        // lets each early exit return from this coroutine straight away.
        fun finish(problem: CreateProblem?) {
            scope.launch(Dispatchers.Main) {
                onResult(problem)
            }
        }
        // Tryb pokazowy jest wyłączony: parametr loopback nie zmienia przebiegu.
        val demo = false
        if (!supported) return@launch finish(CreateProblem.OLD_ANDROID)
        val identity = hooks.identity()
        if (identity == null) return@launch finish(CreateProblem.NOT_READY)
        // These checks come before any side effect. A create that fails here leaves any joined
        // room and the network untouched.
        if (hosting != null) return@launch finish(CreateProblem.ALREADY_HOSTING)
        // Only one session exists at a time, so a joined room is closed and its session state
        // cleared before hosting begins.
        joined?.let { endJoined(it, true); _session.value = null }
        // Uprawnienia — tylko te, bez których dane tryba są niepełne.
        val outcome = VoicePermissions.createOutcome(
            Build.VERSION.SDK_INT,
            draft,
        ) { perm ->
            context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
        }
        // If location permission was refused, shareLocation is turned off so the map is never
        // started later. The refusal is shown in the session state at the end.
        val draft = if (outcome.locationRefused) draft.copy(shareLocation = false) else draft

        // Sieć: gdy gospodarz tworzy SIEĆ, najpierw ją wznieść, a dopiero potem
        // pytać o udostępnienie mapy — żeby pytanie nie przerywało startu.
        var hotspot: RoomHostWifi? = null
        var hotspotData: VoiceRoomPayload.Hotspot? = null
        var addresses: List<InetAddress>
        // Tryb sieciowy wybrany przez gospodarza — więcej nie sprawdzamy.
        val link = draft.link.resolved()
        if (link == LinkChoice.HOTSPOT) {
            if (!HotspotPermission.granted(context)) {
                return@launch finish(CreateProblem.HOTSPOT_PERMISSION)
            }
            withContext(Dispatchers.Main) { announceHotspot(onStep) }
            val wifi = RoomHostWifi(context)
            when (val result = startHotspot(wifi)) {
                is RoomHostWifi.Result.Started -> {
                    hotspot = wifi
                    hotspotData = hotspotDataOf(result)
                    // A started hotspot can still produce no usable payload. The radio is stopped
                    // on the main thread before failing.
                    if (hotspotData == null) {
                        withContext(Dispatchers.Main) { wifi.stopWifi() }
                        return@launch finish(CreateProblem.HOTSPOT)
                    }
                    addresses = result.addresses
                }
                else -> {
                    // Only a Failed result carries steps. Any other result logs null here.
                    hooks.log("pokój: sieć Wi\u2011Fi nie ruszyła (${(result as? RoomHostWifi.Result.Failed)?.steps?.joinToString("; ")})")
                    withContext(Dispatchers.Main) { wifi.stopWifiLeft() }
                    return@launch finish(CreateProblem.HOTSPOT)
                }
            }
        } else {
            // Gospodarz wybrał wspólną sieć (lub jej brak) — decydujemy od razu.
            if (!LocalAddresses.onWifi(context)) {
                return@launch finish(CreateProblem.NO_WIFI)
            }
            addresses = LocalAddresses.ipv4()
            if (addresses.isEmpty()) {
                return@launch finish(CreateProblem.NO_WIFI)
            }
        }
        withContext(Dispatchers.Main) { announceOpening(onStep) }

        val roomId = if (demo) RoomIds.fresh(SystemRandom) else rememberedRoomId(draft)
        val password = if (draft.passwordOn) RoomPassword.of(draft.password) else null
        // Własna, publicznie widoczna wizytówka — gospodarz podaje się z imienia.
        val hostName = hooks.publicCard()?.takeIf { !it.hidden }?.displayName ?: tr("Gospodarz")

        val listener = HostListener()
        val host = VoiceHost(
            crypto,
            identity,
            roomId,
            password,
            draft.mode,
            draft.maxPeople,
            hostName,
            listener,
            if (demo) addresses.first() else null,
        )
        // The port is opened off the main thread. If it fails, the hotspot and password are
        // released. Announcement has not started yet, so nothing else needs undoing.
        val port = try {
            withContext(Dispatchers.IO) { host.createPort() }
        } catch (e: Exception) {
            hooks.log("pokój: nie można otworzyć portu (${e.javaClass.simpleName})")
            hotspot?.stop()
            password?.wipe()
            return@launch finish(CreateProblem.NOT_READY)
        }

        // Ogłoszenie w sieci lokalnej pod nazwą pokoju.
        val serviceName = RoomDrafts.serviceNameFit("HOP ${draft.name.trim()}")
        val nsd = if (demo) null else RoomNsd(context).also { it.register(serviceName, port) }
        val shared = RoomDrafts.payload(
            draft,
            roomId,
            now(),
            addresses.filterIsInstance<Inet4Address>().map { it.address }.take(4),
            port,
            serviceName,
            hotspotData,
            hostName,
        )

        setHostPassword(if (draft.passwordOn) draft.password else null)
        // The stored draft has its password blanked, so the plain text is not kept in Hosting. The
        // RoomPassword object is passed separately and can be wiped.
        val hosting = Hosting(
            roomId,
            draft.copy(password = ""),
            host,
            password,
            hotspot,
            nsd,
            shared,
        )
        // The restart callback captures this Hosting, so it must be built before the talk
        // controller.
        hosting.talk = HostTalk(HostingMic(this@VoiceRooms, hosting)) { on -> host.hostTalk(on) }
        this@VoiceRooms.hosting = hosting
        // The listener receives the room only after it is fully assembled and stored as the active
        // room.
        listener.room = hosting
        if (hotspot != null) watchHotspot(hosting, hotspot)

        if (!demo) {
            val announced = hooks.announce(shared, draft.hotspotInNearby)
            if (!announced) hooks.log("pokój: ogłoszenie pójdzie, gdy sieć ruszy")
        }
        val qr = qrLink(identity, roomId, shared, hostName, demo)

        // Zapamiętaj ustawienia pokoju na liście ostatnich.
        prefs.edit()
            .putString(KEY_RECENT, RoomDrafts.encodeRecent(RoomDrafts.remember(recentDrafts(), draft)))
            .apply()

        // Stan sesji gospodarza.
        val fingerprint = identity.nodeId.fingerprint()
        _session.value = VoiceSessionUi(
            host = true,
            roomName = draft.name.trim(),
            mode = draft.mode,
            language = shared.language,
            roomKey = RoomCatalog.keyOf(identity.nodeId.hex(), roomId.toHex()),
            hostAuthor = Author(hostName, SenderTrust.VERIFIED_IN_PERSON, fingerprint),
            hostId = RoomCatalog.shortId(fingerprint),
            hostIdFull = fingerprint.uppercase(Locale.ROOT),
            passwordProtected = password != null,
            openedAtMs = shared.openedAt,
            location = HostLocationUi(false),
            maxParticipants = draft.maxPeople,
            mic = if (micGranted()) MicState.MUTED else MicState.NO_PERMISSION,
            link = if (hotspotData != null) RoomLinkKind.HOTSPOT else RoomLinkKind.SHARED,
            hotspotInNearby = draft.hotspotInNearby,
            ssid = hotspotData?.ssid.orEmpty(),
            qrLink = qr,
            micPermission = micGranted(),
        )
        startHostAudio(hosting)
        // Mapa ruszy dopiero teraz — dopytanie o zgodę nie przerwie otwierania
        // pokoju. Jej brak zgłaszamy, zamiast przemilczeć.
        if (draft.shareLocation) setHostLocation(true)
        else if (outcome.locationRefused) {
            // The refusal is shown rather than silently hiding the map option.
            update {
                it.copy(
                    location = HostLocationUi(false, noPermission = true),
                )
            }
        }
        // Every second the host is given the current time until the job is cancelled. The job is
        // kept on the room so it can be cancelled with it.
        hosting.ticker = scope.launch { hostTickLoop(hosting) }
        hooks.service(true)

        // Zapamiętaj, że pokój jest otwarty.
        if (!demo) {
            // The open flag is written only after every step above has succeeded.
            prefs.edit().putBoolean(KEY_HOST_OPEN, true).apply()
        }

        val network = if (hotspotData != null) "sieć Wi\u2011Fi gospodarza" else "wspólna sieć"
        hooks.log("pokój otwarty: $network, port $port")
        finish(null)
    }

    /**
     * Alerts passed to [Hooks.alert].
     *
     * [HOTSPOT_STOPPED] = Android itself shut off the room's Wi-Fi; the alert is
     * only raised while the app is not visible.
     */
    enum class VoiceAlert { LOST, CLOSED, KICKED, BATTERY, SPEAKER_GRANTED, HOTSPOT_STOPPED }

    /**
     * Signed room link for the QR code. Outside demo mode the room's code payload
     * is used when there is one; otherwise [payload] with the host name cut to
     * 40 characters. Returns null when building or signing the link fails.
     */
    private suspend fun qrLink(
        identity: IdentityKeys,
        roomId: ByteArray,
        payload: VoiceRoomPayload,
        hostName: String,
        demo: Boolean,
    ): String? = runCatching {
        // Demo mode skips the code payload, so the link always carries the plain payload.
        val coded = if (demo) null else hooks.codePayload(roomId)
        // A code payload is signed as it is; only the fallback gets the 40-character name.
        val signed = coded ?: payload.copy(hostName = hostName.take(40))
        RoomLink.encode(RoomAnnouncement.sign(crypto, identity, signed, now(), SystemRandom))
    }.getOrNull()

    private fun hotspotDataOf(r: RoomHostWifi.Result.Started): VoiceRoomPayload.Hotspot? {
        val security = HotspotSecurity.fromSoftAp(r.softApSecurity)
        // Building the hotspot entry may throw; the payload then gets no hotspot, but the start is
        // still logged.
        val hotspot = runCatching {
            VoiceRoomPayload.Hotspot(r.ssid, r.passphrase, security)
        }.getOrNull()
        // The diagnostics carry the security parsed from the soft AP value, not the raw value.
        val diag = r.diag.copy(announced = security)
        VoiceWifiDiag.hostStarted(diag)
        val ssid = r.ssid
        // The SSID is already in the log line itself.
        hooks.log(
            "pok\u00f3j: sie\u0107 Wi\u2011Fi \u201e${ssid}\u201d: " +
                VoiceWifiDiag.hostLines(diag)
                    .filterNot { it.startsWith("SSID") }
                    .joinToString(" \u00b7 ")
        )
        return hotspot
    }

    private fun watchHotspot(h: Hosting, hs: RoomHostWifi) {
        hs.onStoppedBySystem = { reason ->
            scope.launch { stopWatchedHotspot(h, hs, reason) }
        }
        // Already down before the watch was set: report it with reason -2.
        if (!hs.active) {
            // Goes through the same checks as a stop reported by the system.
            scope.launch { hotspotStopped(h, hs, -2) }
        }
    }

    internal fun hotspotStopped(h: Hosting, hs: RoomHostWifi, reason: Int) {
        // Acts only while this Hosting is still the current one and still owns this hotspot, so a
        // late stop from an earlier room or a replaced hotspot changes nothing.
        if (hosting === h && h.hotspot === hs) {
            VoiceWifiDiag.hostStopped(now(), reason)
            hooks.log("pok\u00f3j: Android wy\u0142\u0105czy\u0142 sie\u0107 Wi\u2011Fi pokoju (pow\u00f3d $reason)")
            update { it.copy(hotspotStopped = true) }
            if (!hooks.appVisible()) {
                hooks.alert(VoiceAlert.HOTSPOT_STOPPED, h.draft.name.trim())
            }
            hooks.service(true)
        }
    }

    /** Stawia sieć Wi‑Fi pokoju od nowa (nowa nazwa) i ogłasza nowy kod QR. */
    fun restartHotspot(): Job = scope.launch {
        // This does nothing with no hosted room, no identity, a running network or a restart
        // already under way.
        val h = hosting ?: return@launch
        val keys = hooks.identity() ?: return@launch
        if (h.hotspot?.active == true) return@launch
        if (_session.value?.hotspotRestarting == true) return@launch

        update { it.copy(hotspotRestarting = true) }
        h.hotspot?.let { old ->
            withContext(Dispatchers.Main) { old.stop() }
        }

        val hs = RoomHostWifi(context)
        val result = if (HotspotPermission.granted(context)) {
            startHotspot(hs)
        } else {
            // Without hotspot permission this counts as a failed start with reason -1.
            RoomHostWifi.Result.Failed(-1, listOf("no permission"))
        }
        val started = result as? RoomHostWifi.Result.Started
        val data = started?.let { hotspotDataOf(it) }

        // The hotspot request can outlive this room, so a network started for a closed or replaced
        // room is stopped and never reported.
        if (hosting !== h || result !is RoomHostWifi.Result.Started || data == null) {
            withContext(Dispatchers.Main) { hs.stop() }
            if (hosting === h) {
                val failed = result as? RoomHostWifi.Result.Failed
                hooks.log(
                    "pokój: nowa sieć Wi\u2011Fi nie ruszyła (" +
                        failed?.let { it.reason.toString() + ": " + it.steps.joinToString("; ") } + ")"
                )
                update { it.copy(hotspotRestarting = false) }
                notice(tr("Nie udało się uruchomić sieci Wi\u2011Fi pokoju. Zamknij pokój i otwórz go ponownie."))
            }
            return@launch
        }

        // The new network is stored before the old one is stopped, so the room always refers to a
        // live network.
        val old = h.hotspot
        h.hotspot = hs
        withContext(Dispatchers.Main) { old?.stop() }
        watchHotspot(h, hs)

        // Do ładunku trafiają najwyżej 4 adresy IPv4 nowej sieci.
        h.payload = h.payload.copy(
            addresses = result.addresses.map { it.address }.take(4),
            hotspot = data,
        )
        if (!hooks.announce(h.payload, h.draft.hotspotInNearby)) {
            hooks.log("pokój: ogłoszenie pójdzie, gdy sieć ruszy")
        }
        val link = qrLink(keys, h.roomId, h.payload, h.payload.hostName, false)
        update {
            it.copy(
                qrLink = link ?: it.qrLink,
                ssid = data.ssid,
                hotspotStopped = false,
                hotspotRestarting = false,
            )
        }
        notice(tr("Sieć Wi\u2011Fi pokoju działa ponownie, pod nową nazwą. Uczestnicy muszą zeskanować nowy kod QR."))
    }

    private suspend fun startHotspot(h: RoomHostWifi): RoomHostWifi.Result =
        suspendCancellableCoroutine { cont ->
            scope.launch(Dispatchers.Main) {
                // The callback may fire after cancellation, so it resumes only while the caller
                // still waits.
                h.start { result ->
                    if (cont.isActive) cont.resume(result)
                }
            }
        }

    internal fun micGranted(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun startHostAudio(h: Hosting) {
        // Only mode 1 gets an audio session and playout; capture does not depend on the mode.
        if (h.draft.mode == VoiceRoomPayload.MODE_PTT) {
            val session = AudioSession(
                context,
                true,
                { reason ->
                    scope.launch {
                        if (hosting === h) {
                            hooks.log("pokój: dźwięk przerwany ($reason)")
                            h.applyHostMute(reason)
                        }
                    }
                },
                { _, _ -> },
            )
            session.acquire()
            h.audio = session
            val playout = VoicePlayout(session.usage)
            playout.start()
            h.playout = playout
        }
        if (micGranted()) {
            ensureCapture(h)
        }
    }

    internal fun ensureCapture(h: Hosting): Boolean {
        if (h.capture?.active == true) return true
        if (!micGranted()) {
            update { it.copy(mic = MicState.NO_PERMISSION) }
            return false
        }
        val capture = VoiceCapture(
            context,
            onPacket = { opus, len, samplePos -> h.host.ownAudio(opus, len, samplePos) },
            onLevel = { onMicLevel(it) },
        )
        // Capture starts muted unless the mic is live, so no frames leak before the host unmutes.
        capture.muted = !h.micLive
        val started = capture.start()
        h.capture = if (started) capture else null
        if (!started) {
            // A failed start leaves no capture, so a later call tries again.
            update { it.copy(mic = MicState.CALL) }
        }
        return started
    }

    private fun onMicLevel(level: Float): Job = scope.launch {
        val h = hosting
        if (h == null) {
            // When joined rather than hosting, only the level is shown, with no silence check.
            if (joined != null) update { it.copy(micLevel = level) }
            return@launch
        }
        val now = now()
        // Cisza na włączonym mikrofonie: poziom nie wyższy niż 0.04.
        if (h.micLive) {
            if (level > 0.04f) {
                h.liveSilentSince = null
            } else if (h.liveSilentSince == null) {
                h.liveSilentSince = now
            }
        }
        // UI odświeżany najwyżej co 50 ms.
        if (now - h.lastLevelAt < 50L) return@launch
        h.lastLevelAt = now
        val since = h.liveSilentSince
        // Silence counts only after more than 10 s; for example, quiet from 1000 ms is flagged
        // after 11000 ms.
        val silent = h.micLive && since != null && now - since > 10_000L
        update { it.copy(micLevel = level, micSilent = silent) }
    }


    // ──────────────────────  the room

    /**
     * Turns the microphone on or off: in the hosted room directly (in mode 1 only
     * through the talk button), otherwise in the joined room.
     */
    fun setMicLive(live: Boolean): Job = scope.launch {
        val h = hosting
        // With no hosted room, the request goes to the joined room.
        if (h == null) { joinedSetSpeakerMic(live); return@launch }
        // Mode 1: the host's microphone follows the talk button.
        if (h.draft.mode == VoiceRoomPayload.MODE_PTT) {
            // In mode 1, asking to go live does nothing here, because only the talk button opens
            // the microphone. Asking to mute releases the button.
            if (!live) hostTalk(false)
            return@launch
        }
        // If capture cannot start, the state is left untouched and the service is not refreshed.
        if (live && !ensureCapture(h)) return@launch
        h.micLive = live
        // The silence timer runs only while live and is cleared when muted.
        h.liveSilentSince = if (live) now() else null
        h.capture?.muted = !live
        update {
            it.copy(
                mic = if (live) MicState.LIVE else MicState.MUTED,
                micPermission = true,
            )
        }
        hooks.service(running = true)
    }

    /**
     * Called after the microphone permission was granted or refused. Repaints the
     * controls and, while hosting, starts capture once the permission is granted.
     */
    fun micPermissionChanged(): Job = scope.launch {
        val granted = micGranted()
        hosting?.let { h ->
            update {
                it.copy(
                    mic = when {
                        !granted -> MicState.NO_PERMISSION
                        h.micLive -> MicState.LIVE
                        else -> MicState.MUTED
                    },
                    micPermission = granted,
                )
            }
            if (granted) ensureCapture(h)
        }
        if (joined != null) {
            update {
                it.copy(
                    ptt = when {
                        !granted -> PttState.NO_MIC
                        // Once permission is granted, only the NO_MIC state is lifted to FREE. Any
                        // other floor state is kept.
                        it.ptt == PttState.NO_MIC -> PttState.FREE
                        else -> it.ptt
                    },
                    micPermission = granted,
                )
            }
        }
        hooks.service(running = true)
    }

    // ─── the floor in push-to-talk rooms

    /** The host of a push-to-talk room presses ([start]) or releases the talk button. */
    fun hostTalk(start: Boolean): Job = scope.launch {
        val h = hosting ?: return@launch
        if (h.draft.mode != VoiceRoomPayload.MODE_PTT) return@launch
        if (start) when (h.talk.press()) {
            HostTalk.Press.TALKING -> update {
                it.copy(mic = MicState.LIVE, micPermission = true)
            }
            // A press while already talking changes nothing, so the service refresh is skipped
            // too.
            HostTalk.Press.ALREADY -> return@launch
            HostTalk.Press.NO_PERMISSION -> update {
                it.copy(mic = MicState.NO_PERMISSION, micPermission = false)
            }
            HostTalk.Press.MIC_FAILED -> {
                hooks.log("pokój: mikrofon gospodarza nie ruszył")
                update { it.copy(mic = MicState.CALL) }
                notice(tr("Mikrofon jest zajęty przez inną aplikację albo rozmowę. Spróbuj ponownie."))
            }
        } else {
            h.talk.release()
            update {
                // Releasing clears only LIVE or CALL. A NO_PERMISSION state stays visible.
                it.copy(mic = if (it.mic == MicState.LIVE || it.mic == MicState.CALL) MicState.MUTED
                              else it.mic)
            }
        }
        hooks.service(running = true)
    }

    /** The host takes the floor away from whoever holds it. */
    fun interruptFloor() { hosting?.host?.interruptFloor() }
    fun setFloorAllowed(index: Int, allowed: Boolean) { hosting?.host?.setFloorAllowed(index, allowed) }

    /** Grant or take away voice without leaving or closing the room. */
    fun setSpeaker(index: Int, on: Boolean, onResult: (Boolean) -> Unit = {}) {
        hosting?.host?.setSpeaker(index, on) { changed ->
            scope.launch(Dispatchers.Main) {
                // The result is delivered on the main dispatcher, whatever thread the host reports
                // on.
                onResult(changed)
            }
        }
    }
    fun kick(index: Int, ban: Boolean) { hosting?.host?.kick(index, ban) }

    /** Changes the room password; text that is not a valid password is ignored. */
    fun changePassword(text: String): Job = scope.launch {
        val h = hosting ?: return@launch
        // Invalid text leaves the password as it was.
        val p = RoomPassword.of(text) ?: return@launch
        h.password = p
        // The new password is stored before it is sent to the room.
        setHostPassword(text)
        h.host.changePassword(p)
    }

    // ─── location for the host

    fun setHostLocation(on: Boolean): Job = scope.launch {
        val h = hosting ?: return@launch
        // Any earlier tracking job is cancelled first, so at most one runs at a time.
        h.location?.cancel(); h.location = null
        if (!on) {
            h.host.withdrawLocation()
            // Record when sharing stopped, if it was on.
            val was = _session.value?.location?.on == true
            update {
                it.copy(location = HostLocationUi(
                    on = false,
                    withdrawnAtMs = if (was) now() else null,
                ))
            }
            hooks.service(running = true)
            return@launch
        }
        if (!Positioning.hasPermission(context)) {
            // Without permission, no tracking starts and the service is not refreshed.
            update { it.copy(location = HostLocationUi(on = false, noPermission = true)) }
            return@launch
        }
        update { it.copy(location = HostLocationUi(on = true, searching = true)) }
        hooks.service(running = true)
        h.location = scope.launch {
            HostLocationUpdates(this@VoiceRooms, h)()
        }
    }

    internal fun participantUi(p: VoiceHost.Participant): ParticipantUi {
        val id = NodeId.fromSigningKey(p.key).hex()
        // Participants without a card are shown with a placeholder name.
        val name = p.card?.displayName ?: "·"
        val floorHolder = _session.value?.floorHolder
        return ParticipantUi(
            p.index, id, name,
            hooks.authorOf(id, name),
            p.joinedAtMs, p.speaker, floorHolder == p.index, p.floorRevoked,
        )
    }

    /**
     * The host samples the battery, shows what is left before it runs flat, and
     * warns once per warning level.
     */
    internal fun hostTick(h: Hosting) {
        val now = now()
        h.host.tick(now)
        batteryNow()?.let { (percent, plugged) ->
            // Sample at most every half minute, and always on the first tick.
            if (now - h.batterySampledAt >= BATTERY_SAMPLE_MS || h.batterySampledAt == 0L) {
                h.batterySampledAt = now
                h.battery.sample(now, percent, plugged)
            }
            val minutes = h.battery.minutesLeft(now)
            update {
                it.copy(battery = BatteryUi(percent, plugged, minutes, h.battery.measuring(now)))
            }
            h.battery.warningLevel(percent)?.let { level ->
                if (h.warned.add(level)) hooks.alert(
                    VoiceAlert.BATTERY, h.draft.name.trim(),
                    tr("Bateria {0}% — pokój „{1}” działa jeszcze ok. {2}. Podłącz ładowarkę.",
                        percent, h.draft.name.trim(),
                        minutes?.let { hoursMinutes(it) } ?: "?"),
                )
            }
        }
    }

    /** Poziom baterii w procentach i czy jest podłączona do ładowania; null, gdy nieznany. */
    private fun batteryNow(): Pair<Int, Boolean>? {
        // Passing a null receiver only reads the last sticky battery broadcast without registering
        // anything. The result is null if no such broadcast exists.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = intent.getIntExtra("level", -1)
        val scale = intent.getIntExtra("scale", -1)
        // A missing extra (-1) or a zero scale gives null, which also avoids dividing by zero.
        // Example: level 45, scale 50 gives 90. Any nonzero "plugged" value counts as charging.
        return if (level >= 0 && scale > 0) level * 100 / scale to (intent.getIntExtra("plugged", 0) != 0) else null
    }

    /** Zamyka własny pokój. */
    fun closeRoom() = scope.launch { if (closeHosting()) notice(tr("Pokój zamknięty.")) }

    private suspend fun closeHosting(): Boolean {
        // Clearing `hosting` first makes a repeated call return false and skip the teardown.
        val h = hosting ?: return false
        hosting = null
        setHostPassword(null)
        prefs.edit().remove(KEY_HOST_OPEN).apply()
        h.ticker?.cancel()
        h.location?.cancel()
        h.capture?.stop()
        h.playout?.stop()
        h.audio?.release()
        // The room is closed under runCatching so that a failure there cannot skip the rest.
        withContext(Dispatchers.IO) {
            runCatching { h.close() }
        }
        // The password is wiped only after the host has closed.
        h.password?.wipe(); h.password = null
        h.nsd?.unregister()
        h.hotspot?.let { withContext(Dispatchers.Main) { it.stopForClose() } }
        // pokój znika z listy innych
        hooks.withdraw(h.roomId)
        _session.value = null; hooks.service(false); hooks.log("pokój zamknięty")
        return true
    }

    /**
     * Any exception from decoding or verifying becomes MALFORMED, so callers always get a
     * RoomCheck back.
     */
    fun checkRoom(packet: ByteArray): RoomCheck = try {
        RoomAnnouncement.verify(crypto, Packet.decode(packet), now())
    } catch (_: Throwable) {
        RoomCheck.Invalid(RoomLinkProblem.MALFORMED)
    }

    fun parseLink(text: String): RoomCheck = RoomLink.parse(text, crypto, now())

    /** Dołącza do pokoju z ogłoszenia `packet`; `item` to wpis z listy, jeśli jest. */
    fun join(packet: ByteArray, item: RoomItem?, password: String?, closeOwnRoom: Boolean = false) = scope.launch {
        // While hosting, a join without `closeOwnRoom` is silently ignored.
        if (hosting != null && !closeOwnRoom) return@launch
        if (!supported) return@launch failJoin(null, packet, JoinError.OLD_ANDROID)
        val announcement = (checkRoom(packet) as? RoomCheck.Valid)?.announcement
            ?: return@launch failJoin(item, packet, JoinError.IDENTITY)
        val p = announcement.payload
        if (!p.joinable) return@launch failJoin(item, packet,
            if (p.closed) JoinError.CLOSED else JoinError.UPDATE_NEEDED)
        val kind = RoomCatalog.linkOf(p)
        if (kind == RoomLinkKind.P2P_ONLY) return@launch failJoin(item, packet, JoinError.P2P_ANDROID)
        // brakujące uprawnienia blokują dołączenie
        VoicePermissions.joinBlocker(Build.VERSION.SDK_INT, kind) { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            ?.let { return@launch failJoin(item, packet, it) }
        // A missing password is checked as an empty string.
        val transientPassword = if (p.passwordProtected) (password ?: "").let {
            RoomPassword.of(it) ?: return@launch failJoin(item, packet, JoinError.PASSWORD)
        } else null
        // własny pokój zamykamy przed dołączeniem do cudzego
        if (hosting != null && closeHosting()) notice(tr("Pokój zamknięty."))
        // Every check runs before this point. Those failures leave the own room and the current
        // join untouched.
        joined?.let { endJoined(it, true) }
        // przy hotspocie najpierw trzeba wejść na Wi-Fi gospodarza
        val firstStep = if (kind == RoomLinkKind.HOTSPOT) JoinStep.WIFI else JoinStep.HOST
        val j = Joined(announcement, item, transientPassword, ParticipantMachine(p.passwordProtected, now(), firstStep))
        // `joined` is set before the ticker starts, so the ticker sees this session.
        joined = j
        val hostHex = announcement.host.hex()
        val fingerprint = announcement.host.fingerprint()
        _session.value = VoiceSessionUi(
            host = false, roomName = item?.name ?: p.name, mode = p.mode, language = p.language,
            roomKey = RoomCatalog.keyOf(hostHex, p.roomId.toHex()),
            hostAuthor = item?.host ?: hooks.authorOf(hostHex, p.hostName),
            hostId = RoomCatalog.shortId(fingerprint), hostIdFull = fingerprint.uppercase(),
            passwordProtected = p.passwordProtected,
            sharesLocation = p.sharesSourceLocation, openedAtMs = p.openedAt,
            maxParticipants = p.maxParticipants, phase = j.machine.phase,
            ssid = p.hotspot?.ssid, link = kind, micPermission = micGranted(),
            ptt = if (p.mode == VoiceRoomPayload.MODE_PTT && !micGranted()) PttState.NO_MIC else PttState.FREE,
            nameWarning = item != null && item.nameWarning,
            impostor = item != null && (item.redWarning || item.host.notPartner),
            impostorResembles = item?.let { it.host.resemblesPartner ?: it.nameResemblesPartner ?: it.sameNameAsPartner },
            impostorMimicry = item != null && (item.host.mimicry || item.nameMimicry))
        j.ticker = scope.launch { joinedTicker(this@VoiceRooms, j) }
        if (kind == RoomLinkKind.HOTSPOT) joinHostWifi(j) else when {
            // bez Wi-Fi nie ma jak dotrzeć do gospodarza
            !LocalAddresses.onWifi(context) -> failJoined(j, if (LocalAddresses.wifiEnabled(context)) JoinError.WRONG_NETWORK else JoinError.WIFI_OFF)
            else -> { j.machine.networkReady(now()); publishPhase(j); connect(j) }
        }
    }

    // ─── failJoin ──────────────────────────────────────────────────────────────

    /** Show failed without joining. */
    private fun failJoin(item: RoomItem?, packet: ByteArray, error: JoinError) {
        // The room details fall back to the packet only when checkRoom accepts it. The item's
        // name wins, and an empty name is the last resort.
        val announcement = (checkRoom(packet) as? RoomCheck.Valid)?.announcement
        val p = announcement?.payload
        _session.value = VoiceSessionUi(
            false,
            item?.name ?: p?.name ?: "",
            p?.mode ?: 0,
            p?.language,
            item?.key ?: "",
            item?.host,
            phase = RoomPhase.Failed(error, 0L, now()),
        )
    }

    /**
     * The failed phase is published before cleanup, so the UI sees the error even if cleanup
     * clears the join.
     */
    internal fun failJoined(j: Joined, error: JoinError) {
        j.machine.failed(error, now())
        publishPhase(j)
        cleanupJoined(j)
    }

    /**
     * Join the host's room Wi-Fi: check the hotspot block, Wi-Fi and permission, then walk the
     * join plan for the host's SSID and security.
     */
    private suspend fun joinHostWifi(j: Joined) {
        val hs = j.ann.payload.hotspot
        if (hs == null) {
            failJoined(j, JoinError.HOTSPOT_QR)
            return
        }
        if (!LocalAddresses.wifiEnabled(context)) {
            failJoined(j, JoinError.WIFI_OFF)
            return
        }
        // Android 13+ needs NEARBY_WIFI_DEVICES to join the host's network
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(android.Manifest.permission.NEARBY_WIFI_DEVICES) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            failJoined(j, JoinError.NEARBY_WIFI_PERMISSION)
            return
        }
        val rw = RoomWifiJoin(context)
        j.wifi = rw
        val saeHere = rw.saeSupported
        val methods = HotspotJoinPlan.methods(hs.security, hs.ssid, saeHere, p2pJoinAllowed())
        val attempts = HotspotJoinAttempts(methods)
        VoiceWifiDiag.joinStarted(
            VoiceWifiDiag.Join(
                ssid = hs.ssid,
                hostSecurity = hs.security,
                saeSupported = saeHere,
                bands = rw.bands(),
                startedAtMs = now(),
                plan = methods.joinToString(", "),
            ),
        )
        hooks.log(
            "pokój: dołączam do Wi‑Fi „${hs.ssid}” (gospodarz ${HotspotSecurity.label(hs.security)}, " +
                "SAE tutaj: ${if (saeHere) "tak" else "nie"}, ${rw.bands()}, " +
                "plan: ${methods.joinToString(", ")})",
        )
        requestHostWifi(j, rw, hs, attempts)
    }

    /**
     * Wi-Fi Direct joining is offered to the plan only when Wi-Fi Direct is available and the
     * hotspot permission is granted.
     */
    private fun p2pJoinAllowed(): Boolean =
        context.wifiDirectAvailable() && HotspotPermission.granted(context)

    /**
     * One attempt of the join plan: asks for the network of the current method and wires its
     * availability, loss and link callbacks.
     */
    internal suspend fun requestHostWifi(
        j: Joined,
        rw: RoomWifiJoin,
        hs: VoiceRoomPayload.Hotspot,
        attempts: HotspotJoinAttempts<JoinMethod>,
    ) {
        val method = attempts.current
        val startedAt = now()
        val available = Ref.BooleanRef()
        j.machine.wifiAttempt(attempts.attempt, startedAt)
        publishPhase(j)
        // The keep-waiting hint is on only for the P2p method and off again for every other
        // attempt.
        update { it.copy(wifiDirectJoin = method == JoinMethod.P2p) }
        hooks.log("pokój: Wi‑Fi próba ${attempts.attempt}/${attempts.total}: $method")
        // Each network grant of this attempt rebinds and, the first time, dials the host
        val onAvailable: (SocketBinder, InetAddress?) -> Job = { binder, address ->
            scope.launch {
                hostWifiAvailable(this@VoiceRooms, j, rw, available, method, startedAt, address, binder)
            }
        }
        // No network for this method: move on to the next one of the plan, or give up
        val onUnavailable: (Boolean) -> Job = { requestFailed ->
            scope.launch {
                HostWifiUnavailableAttempt(this@VoiceRooms, j, rw, startedAt, attempts, requestFailed, method, hs)()
            }
        }
        val onLost: () -> Unit = {
            scope.launch { hostWifiLost(this@VoiceRooms, j) }
        }
        val onLink: (String) -> Unit = { text ->
            VoiceWifiDiag.link(text)
            hooks.log("pokój: łącze Wi‑Fi $text")
        }
        // The network request and its callbacks are always registered on the main dispatcher,
        // whichever context called this.
        withContext(Dispatchers.Main) {
            startHostWifi(method, rw, hs, onLost, onLink, this@VoiceRooms, j, onUnavailable, onAvailable)
        }
    }

    /** Room host candidates for this announcement. */
    private fun targets(j: Joined): List<InetSocketAddress> = buildList {
        val payload = j.ann.payload // the room's listed addresses
        // Without a port there is nothing to dial. The return leaves targets() with an empty list,
        // not just the builder.
        val port = payload.port ?: return emptyList()
        addAll(payload.addresses.map { InetSocketAddress(InetAddress.getByAddress(it), port) })
        // The gateway of the joined network is added last, unless it is already listed.
        val gw = j.p2p?.gateway() ?: j.wifi?.gateway()
            ?: (if (WifiDirectPlan.isWifiDirectSsid(j.ann.payload.hotspot?.ssid) && j.wifi != null) {
                WifiDirectPlan.DEFAULT_OWNER_ADDRESS
            } else {
                null
            })?.let(InetAddress::getByName)
        if (gw != null) {
            // A gateway that is already among the listed addresses is not added twice.
            InetSocketAddress(gw, port).takeIf { it !in this }?.let { add(it) }
        }
    }

    /** Dial the host's addresses or its mDNS service and start the key exchange. */
    internal suspend fun connect(j: Joined) {
        // A missing identity or public card fails the join the same way as an unreachable host.
        val keys = hooks.identity() ?: return failJoined(j, JoinError.HOST_UNREACHABLE)
        val card = hooks.publicCard() ?: return failJoined(j, JoinError.HOST_UNREACHABLE)
        val targets = targets(j)
        // The mDNS service name is only resolved when the room's Wi-Fi wasn't joined.
        val instance = j.ann.payload.serviceName.takeIf { j.wifi == null }
        // No address and no service name to resolve: fail at once instead of starting a
        // participant.
        if (targets.isEmpty() && instance == null) return onConnectFailed(j, null, 0L)
        val p = VoiceParticipant(
            crypto, keys, card,
            j.ann.hostKey,
            j.ann.payload.roomId,
            j.password,
            targets,
            j.binder,
            ParticipantListener(j),
            discover = instance?.let { { RoomNsd(context).resolve(it, 4000L) } },
        )
        j.conn = p
        p.start()
    }

    /**
     * A failed dial: a retryable error while reconnecting is ignored, a wrong password or a
     * lockout keeps its retry data on the failed phase, anything else fails the join.
     */
    internal suspend fun onConnectFailed(j: Joined, reason: JoinFailure?, retryAfterMs: Long) {
        // The connection is cleared first, so even an ignored retryable failure leaves no stale
        // participant.
        j.conn = null
        val error = reason?.toJoinError() ?: JoinError.HOST_UNREACHABLE
        val cur = j.machine.phase
        if (cur is RoomPhase.Reconnecting && error.retryable) return
        if (reason != JoinFailure.WRONG_PASSWORD && reason != JoinFailure.LOCKED) return failJoined(j, error)
        // Only a wrong password counts toward the tries. A lockout keeps its retryAfterMs but
        // passes no tries.
        val tries = if (reason == JoinFailure.WRONG_PASSWORD) {
            wrongPasswords.failed(now())
        } else {
            null
        }
        j.machine.failed(error, now(), retryAfterMs, tries)
        publishPhase(j)
        cleanupJoined(j)
    }

    internal fun startListening(j: Joined) {
        // A second call only flushes the existing playout and never acquires a second audio
        // session.
        if (j.playout != null) {
            j.playout?.flush()
            return
        }
        val walkieTalkie = j.ann.payload.mode == VoiceRoomPayload.MODE_PTT

        // A pause reported by the audio session pauses the room; route changes are logged and shown.
        val audio = AudioSession(
            context, walkieTalkie,
            { reason -> scope.launch { onPause(j, reason) } },
            { route, name ->
                scope.launch {
                    hooks.log("pokój: audio → $route ${name.orEmpty()}")
                    setListeningRoute(route, name)
                }
            },
        )
        // The audio is acquired before the playout is created, because the playout takes its usage
        // from it.
        audio.acquire()
        j.audio = audio
        val out = VoicePlayout(audio.usage)
        out.start()
        j.playout = out
    }

    /**
     * Mute or unmute the playout for the pause [paused] and store it in the session. A null
     * [paused] keeps the current pause, except a call pause, which it clears.
     */
    internal fun onPause(j: Joined, paused: PauseReason?) {
        val cur = _session.value?.paused
        val reason = when {
            // A null pause clears a call pause but keeps any other current pause.
            paused == null && cur == PauseReason.CALL -> null
            paused == null -> cur
            else -> paused
        }
        val out = j.playout
        if (out != null) out.setMuted(reason != null)
        // The playout is flushed only when a pause ends, not when it starts or changes reason.
        if (reason == null && cur != null) j.playout?.flush()
        update { it.copy(paused = reason) }
        hooks.service(running = true)
    }

    /** Re-acquire the audio, unmute the playout and clear the pause. */
    fun resume(): Job = scope.launch {
        // Without a current join, resume does nothing.
        val j = joined ?: return@launch
        j.audio?.acquire()
        j.playout?.flush()
        j.playout?.setMuted(false)
        update { it.copy(paused = null) }
        hooks.service(running = true)
    }

    /** Mutes playout and marks the session as paused by the user. */
    fun pause(): Job = scope.launch {
        val j = joined ?: return@launch
        j.playout?.setMuted(true)
        update { it.copy(paused = PauseReason.MANUAL) }
        hooks.service(true)
    }

    internal fun onControl(j: Joined, m: ControlMessage) {
        // Without a welcome the index falls back to 0, so floor messages addressed to index 0 are
        // treated as addressed to this participant.
        val participantIndex = j.welcome?.participantIndex ?: 0
        when (m) {
            is ControlMessage.SourceLocation -> update {
                it.copy(
                    source = SourceFix(
                        m.position.latE7, m.position.lonE7, m.position.accuracyMeters, m.locatedAt,
                    ),
                    sourceWithdrawn = false,
                )
            }

            ControlMessage.LocationWithdrawn -> update { it.copy(source = null, sourceWithdrawn = true) }

            is ControlMessage.FloorGrant -> if (m.index == participantIndex) {
                if (startTalking(j)) {
                    update { it.copy(ptt = PttState.TALKING, talkStartedAtMs = now(), maxTalkMs = m.maxTalkMs) }
                } else {
                    // Could not open the mic: hand the floor back right away.
                    j.conn?.releaseFloor()
                }
            }

            is ControlMessage.FloorRelease -> if (m.index == participantIndex) {
                // Read before stopTalking and the FREE update, so the note below appears only if
                // this participant was actually talking.
                val wasTalking = _session.value?.ptt == PttState.TALKING
                stopTalking(j)
                // Index 0 is the host; the host taking the floor interrupts us.
                val byHost = j.floorHolder == ControlMessage.HOST_INDEX
                update { it.copy(ptt = PttState.FREE, talkStartedAtMs = null) }
                if (wasTalking) {
                    note(
                        if (byHost) tr("Przerwano — mówi gospodarz.")
                        else tr("Koniec czasu — puść i przytrzymaj ponownie.")
                    )
                }
            }

            is ControlMessage.FloorDeny -> {
                // FLOOR_NOT_ALLOWED means no right to speak in this room; any other reason means
                // the channel is taken.
                update { it.copy(ptt = if (m.reason == ControlMessage.FLOOR_NOT_ALLOWED) PttState.NO_FLOOR else PttState.BUSY) }
                note(
                    if (m.reason == ControlMessage.FLOOR_NOT_ALLOWED) tr("Nie masz teraz głosu w tym pokoju — możesz słuchać.")
                    else tr("Kanał zajęty. Poczekaj, aż skończy.")
                )
            }

            is ControlMessage.FloorState -> {
                // The previous holder is kept before it is overwritten so that its queued audio
                // can be dropped when the floor passes to someone else.
                val previous = j.floorHolder
                j.floorHolder = m.speaker
                if (previous != null && previous != m.speaker) j.playout?.dropSpeaker(previous)
                // The host (0) took the floor from this participant mid-talk, so the mic is closed
                // and the button shows BUSY.
                if (m.speaker == ControlMessage.HOST_INDEX && previous == participantIndex &&
                    _session.value?.ptt == PttState.TALKING
                ) {
                    stopTalking(j)
                    update { it.copy(ptt = PttState.BUSY, talkStartedAtMs = null) }
                    note(tr("Przerwano — mówi gospodarz."))
                }
                // The host has no entry in speakers, so the name stays null for 0 and for an empty
                // floor.
                val speakerName = m.speaker?.takeIf { it != 0 }?.let { j.speakers[it] }
                update {
                    // TALKING survives only while this participant still holds the floor. NO_MIC
                    // and NO_FLOOR are kept through floor changes. Otherwise the state is BUSY
                    // when someone else speaks and FREE when nobody does.
                    val ptt = when {
                        it.ptt == PttState.TALKING && m.speaker == participantIndex -> PttState.TALKING
                        it.ptt != PttState.NO_MIC && it.ptt != PttState.NO_FLOOR ->
                            if (m.speaker != null && m.speaker != participantIndex) PttState.BUSY else PttState.FREE
                        else -> it.ptt
                    }
                    it.copy(
                        floorHolder = m.speaker,
                        floorSinceMs = if (m.speaker != null) now() else null,
                        floorHolderName = speakerName,
                        ptt = ptt,
                    )
                }
            }

            // In mode 1 a grant only lifts NO_FLOOR. In other modes it gives the speaker role,
            // with the mic starting muted.
            ControlMessage.SpeakerGrant -> if (j.ann.payload.mode == VoiceRoomPayload.MODE_PTT) {
                update { it.copy(ptt = if (it.ptt == PttState.NO_FLOOR) PttState.FREE else it.ptt) }
                note(tr("Możesz znowu mówić w tym pokoju."))
            } else {
                update { it.copy(mic = MicState.MUTED, speaker = true) }
                note(tr("Masz głos jako mówca w tym pokoju."))
                if (!hooks.appVisible()) hooks.alert(VoiceAlert.SPEAKER_GRANTED, j.ann.payload.name)
            }

            ControlMessage.SpeakerRevoke -> {
                stopTalking(j)
                if (j.ann.payload.mode == VoiceRoomPayload.MODE_PTT) {
                    update {
                        it.copy(
                            ptt = if (it.ptt == PttState.NO_MIC) it.ptt else PttState.NO_FLOOR,
                            talkStartedAtMs = null,
                        )
                    }
                    note(tr("Nie masz teraz głosu w tym pokoju — możesz słuchać."))
                } else {
                    update { it.copy(mic = MicState.MUTED, speaker = false) }
                    note(tr("Nie jesteś już mówcą."))
                }
            }

            is ControlMessage.Speakers -> {
                j.speakers = m.speakers.associate { it.index to it.name }
                // The speaker names were rebuilt, so the shown name of a non-host holder is
                // refreshed.
                val floorHolder = j.floorHolder
                if (floorHolder != null && floorHolder != ControlMessage.HOST_INDEX) {
                    update { it.copy(floorHolderName = j.speakers[floorHolder]) }
                }
            }

            is ControlMessage.Kick -> {
                // The phase is published and the alert raised before cleanup, while j is still
                // intact.
                j.machine.kicked(m.reason == ControlMessage.BANNED)
                publishPhase(j)
                if (!hooks.appVisible()) hooks.alert(VoiceAlert.KICKED, j.ann.payload.name)
                cleanupJoined(j)
            }

            is ControlMessage.Close -> {
                j.machine.closedByHost()
                publishPhase(j)
                if (!hooks.appVisible()) hooks.alert(VoiceAlert.CLOSED, j.ann.payload.name)
                cleanupJoined(j)
            }

            else -> Unit
        }
    }

    internal fun note(text: String) {
        update { it.copy(notice = text, noticeAtMs = now()) }
    }

    /** Turns the mic on or off for a participant who holds the speaker role. */
    private fun joinedSetSpeakerMic(live: Boolean) {
        val j = joined ?: return
        // Only participants holding the speaker role can toggle the mic; anyone else is ignored.
        if (_session.value?.speaker != true) return
        if (live) {
            if (!startTalking(j)) return
            update { it.copy(mic = MicState.LIVE) }
        } else {
            stopTalking(j)
            update { it.copy(mic = MicState.MUTED) }
        }
        hooks.service(true)
    }

    /** Starts capturing and sending mic audio; returns false when the mic could not be opened. */
    private fun startTalking(j: Joined): Boolean {
        // Repeated grants reuse the running capture instead of opening the mic twice.
        if (j.capture?.active == true) return true
        if (!micGranted()) {
            update { it.copy(ptt = PttState.NO_MIC) }
            return false
        }
        val conn = j.conn ?: return false
        val capture = VoiceCapture(
            context,
            onPacket = { p, n, _ -> conn.sendAudio(p, n) },
            onLevel = { onMicLevel(it) },
        )
        capture.muted = false
        if (!capture.start()) {
            // The mic is held elsewhere, e.g. by a phone call.
            update { it.copy(mic = MicState.CALL) }
            return false
        }
        // The capture is stored only after start succeeds, so stopTalking never stops one that
        // failed to open.
        j.capture = capture
        hooks.service(true)
        return true
    }

    private fun stopTalking(j: Joined) {
        j.capture?.stop()
        j.capture = null
    }


    fun ptt(down: Boolean) = scope.launch {
        val j = joined ?: return@launch
        val cur = _session.value ?: return@launch
        if (down) {
            if (cur.ptt == PttState.NO_MIC) return@launch
            // A second press while already talking or waiting does not request the floor again.
            if (cur.ptt == PttState.TALKING || cur.ptt == PttState.WAITING) {
                return@launch
            }
            if (!micGranted()) { update { it.copy(ptt = PttState.NO_MIC) }; return@launch }
            update { it.copy(ptt = PttState.WAITING) }
            j.conn?.requestFloor()
        } else {
            val wasIn = cur.ptt == PttState.TALKING || cur.ptt == PttState.WAITING
            stopTalking(j)
            // The floor is released only if this press had asked for it.
            if (wasIn) j.conn?.releaseFloor()
            // Stay BUSY while someone else still holds the floor.
            update { it.copy(ptt = when {
                it.ptt == PttState.BUSY && it.floorHolder != null && it.floorHolder != it.myIndex -> PttState.BUSY
                it.ptt == PttState.NO_FLOOR || it.ptt == PttState.NO_MIC -> it.ptt
                else -> PttState.FREE
            }, talkStartedAtMs = null) }
        }
    }

    /** Drops the connection after the link is lost, stops talking and tells the machine about it. */
    internal fun linkLost(j: Joined) {
        // Read before machine.linkLost changes the phase, so the earcon and notice come only when
        // leaving Connected, not on each repeated loss.
        val wasConnected = j.machine.phase == RoomPhase.Connected
        j.conn = null
        stopTalking(j)
        j.machine.linkLost(now())
        publishPhase(j)
        if (wasConnected) {
            if (earcons) j.playout?.earcon(false)
            note(tr("Łączę ponownie…"))
        }
        if (j.machine.ended) cleanupJoined(j, j.machine.phase != RoomPhase.Lost)
        hooks.service(true)
    }

    /** Periodic update of the joined room: battery, speech quality, link health and reconnects. */
    internal suspend fun joinedTick(j: Joined) {
        val t = now()
        // Battery is sampled at most every 30 s.
        val sample = batteryNow()
        if (sample != null) {
            // A zero timestamp means never sampled, so the first reading is taken at once; after a
            // sample at 10_000 ms the next is at 40_000 ms or later.
            if (t - j.batterySampledAt >= BATTERY_SAMPLE_MS || j.batterySampledAt == 0L) {
                j.batterySampledAt = t
                j.battery.sample(t, sample.first, sample.second)
            }
            update {
                it.copy(battery = BatteryUi(sample.first, sample.second,
                    j.battery.minutesLeft(t), j.battery.measuring(t)))
            }
        }

        j.machine.tick(t)
        val c = j.conn
        val p = j.playout

        if (p != null) {
            j.quality.sample(t, p.played, p.concealed, c?.lastFrameAt, c?.lastControlAt, p.targetDelayMs)
            // A sender counts as speaking for 1.5 s after its last sound.
            val lastSender = p.lastSender
            val talkingRecently = lastSender != null && t - p.lastSoundAt < 1500L
            // Index 0 is the host, shown through talkingIsHost with no name; an index missing
            // from speakers gives an empty name.
            val lastSenderName = if (talkingRecently && lastSender != ControlMessage.HOST_INDEX) lastSender?.let { j.speakers[it] }.orEmpty() else null
            update {
                it.copy(
                    quality = if (j.machine.phase is RoomPhase.Reconnecting) Quality.NONE
                             else j.quality.level(t),
                    latencyMs = j.quality.latencyMs,
                    audioFlowing = talkingRecently,
                    talkingName = lastSenderName,
                    talkingIsHost = talkingRecently && lastSender == ControlMessage.HOST_INDEX,
                )
            }
        }
        // The link is lost when nothing has come from the host for 3 s.
        val lastHeardAt = maxOf(c?.lastControlAt ?: 0L, c?.lastFrameAt ?: 0L)
        // A link that has not yet received anything (lastHeardAt 0) never times out; with the last
        // frame at 20_000 ms, a tick at 23_001 drops it.
        if (j.machine.phase == RoomPhase.Connected && c != null
            && lastHeardAt > 0L && t - lastHeardAt > SILENT_HOST_MS) {
            c.leave()
            linkLost(j)
        }
        // While reconnecting without a connection, try again after 3 s.
        if (j.machine.phase is RoomPhase.Reconnecting && j.conn == null) {
            // Ticks keep coming while reconnecting, so at most one delayed attempt is pending at a
            // time.
            if (j.retry?.isActive != true) {
                j.retry = scope.launch {
                    delay(ParticipantMachine.RECONNECT_EVERY_MS)
                    val current = joined
                    // The room may have been left or replaced by retry() during the 3 s wait, and
                    // another attempt may have connected already, so all three are checked again
                    // before connecting.
                    if (current === j && j.machine.phase is RoomPhase.Reconnecting && j.conn == null) {
                        connect(j)
                    }
                }
            }
        }
        val phase = j.machine.phase
        // announcedLostAt stays set, so the alert and cleanup happen once per room.
        if (phase == RoomPhase.Lost && j.announcedLostAt == 0L) {
            j.announcedLostAt = t
            if (!hooks.appVisible()) hooks.alert(VoiceAlert.LOST, j.ann.payload.name)
            cleanupJoined(j, false)
        }
        if (phase is RoomPhase.Failed && j.ticker != null && j.conn == null) {
            cleanupJoined(j)
        }

        publishPhase(j)
    }

    /** Copies the machine's phase into the session state, only for the room still joined. */
    internal fun publishPhase(j: Joined) {
        // An older Joined that was replaced by retry() or leave() must not overwrite the session.
        if (joined !== j) return
        update {
            it.copy(phase = j.machine.phase)
        }
    }

    /** Ends the current room and joins it again with a fresh [ParticipantMachine]. */
    fun retry() = scope.launch {
        val old = joined ?: return@launch
        val packet = old.ann.packet.encode()
        val item = old.item
        val password = old.password
        endJoined(old, notifyHost = false, wipePassword = false)
        val payload = old.ann.payload
        val hotspot = RoomCatalog.linkOf(payload) == RoomLinkKind.HOTSPOT
        val j = Joined(old.ann, item, password,
            ParticipantMachine(
                payload.passwordProtected,
                now(),
                if (hotspot) JoinStep.WIFI else JoinStep.HOST,
            ))
        // Set before the ticker and connect start, so their identity checks see the new room.
        joined = j
        update {
            it.copy(phase = j.machine.phase, quality = Quality.GOOD)
        }
        j.ticker = scope.launch { RetryJoinedTicker(this@VoiceRooms, j)() }
        if (hotspot) joinHostWifi(j) else {
            j.machine.networkReady(now())
            connect(j)
        }
        hooks.log("pokój: ponowne łączenie (${packet.size} B)")
    }

    /** Leaves the joined room, clears the session and turns the service off. */
    fun leave() = scope.launch {
        joined?.let { endJoined(it, notifyHost = true) }
        _session.value = null
        hooks.service(false)
    }

    enum class CreateProblem {
        OLD_ANDROID,
        NOT_READY,
        HOTSPOT,
        HOTSPOT_PERMISSION,
        NO_WIFI,
        ANNOUNCE,
        ALREADY_HOSTING,
    }

    enum class CreateStep { HOTSPOT, OPENING }

    interface Hooks {
        fun appVisible(): Boolean
        fun identity(): IdentityKeys?
        suspend fun publicCard(): ProfileCard?
        fun authorOf(key: String, claimed: String): Author
        fun log(text: String)
        fun alert(kind: VoiceAlert, roomName: String, detail: String? = null)
        suspend fun announce(payload: VoiceRoomPayload, hotspotInNearby: Boolean): Boolean
        suspend fun codePayload(roomId: ByteArray): VoiceRoomPayload?
        fun withdraw(roomId: ByteArray)
        fun participants(roomId: ByteArray, count: Int)
        fun service(running: Boolean)
    }

    // Falls back to the middle of the range while no audio session is open.
    fun volume(): Float = (joined?.audio ?: hosting?.audio)?.volume() ?: 0.5f

    fun setVolume(value: Float) { (joined?.audio ?: hosting?.audio)?.setVolume(value) }

    // Clears a joined session off the screen; a hosted room is left alone.
    fun dismiss() = scope.launch {
        val value = _session.value ?: return@launch
        if (value.host) return@launch
        joined?.let { endJoined(it, notifyHost = true) }
        _session.value = null
        hooks.service(false)
    }

    /**
     * Non-suspending counterpart of endJoined: fields are read and cleared first, so a repeated
     * call finds nothing to stop, and transport teardown is launched on Main instead of awaited.
     */
    private fun cleanupJoined(j: Joined, wipePassword: Boolean = true) {
        j.ticker?.cancel()
        j.retry?.cancel()
        j.conn?.leave()
        j.conn = null
        stopTalking(j)
        j.playout?.stop(); j.playout = null
        j.audio?.release(); j.audio = null
        val wifi = j.wifi; j.wifi = null
        val p2p = j.p2p; j.p2p = null
        if (wifi != null || p2p != null) {
            scope.launch(Dispatchers.Main) { cleanupJoined(wifi, p2p) }
        }
        // Passing false leaves the password intact for a later use of the same Joined.
        if (wipePassword) { j.password?.wipe() }
        // Only the current session may stop the service; a stale Joined is torn down silently.
        if (joined === j) {
            hooks.service(false)
        }
    }

    private suspend fun endJoined(j: Joined, notifyHost: Boolean, wipePassword: Boolean = true) {
        j.ticker?.cancel()
        j.retry?.cancel()
        j.conn?.leave()
        j.conn = null
        stopTalking(j)
        j.playout?.stop()
        j.audio?.release()
        // Wi-Fi is stopped on Main and awaited before the P2P transport, so both are stopped
        // before the machine is told it left.
        j.wifi?.let { wifi -> withContext(Dispatchers.Main) { wifi.release() } }
        j.p2p?.let { p2p -> withContext(Dispatchers.Main) { p2p.release() } }
        j.p2p = null
        if (wipePassword) { j.password?.wipe() }
        j.machine.left()
        // Identity check keeps a newer session from being cleared when an old one finishes ending.
        if (joined === j) joined = null
    }

    private suspend fun endAll() {
        // The joined session is ended, notifying its host, before our own hosted room closes; the
        // UI state is cleared last.
        joined?.let { endJoined(it, notifyHost = true) }
        closeHosting()
        _session.value = null
    }

    fun stopAll() = scope.launch {
        endAll()
        hooks.service(false)
    }

    fun serviceNeeds(): ServiceNeeds {
        // With no session the service needs nothing at all.
        val value = _session.value ?: return ServiceNeeds(false, false, false)
        val microphone = PttFace.serviceMicrophone(value, micGranted(), joined?.capture?.active == true)
        return ServiceNeeds(
            true,
            microphone,
            value.host && value.location.on && Positioning.hasPermission(context),
        )
    }

    internal inner class HostListener : VoiceHost.Listener {
        var room: Hosting? = null

        override fun log(text: String) = hooks.log(text)

        override fun participants(list: List<VoiceHost.Participant>) {
            // Handling moves onto scope instead of running inside the listener callback.
            scope.launch { hostListenerParticipants(this@HostListener, list, this@VoiceRooms) }
        }

        override fun floor(holder: Int?, sinceMs: Long?) {
            scope.launch { hostListenerFloor(this@HostListener, holder, this@VoiceRooms, sinceMs) }
        }

        override fun hostTurnEnded() {
            scope.launch { hostListenerHostTurnEnded(this@HostListener, this@VoiceRooms) }
        }

        override fun passwordExhausted() {
            scope.launch { hostListenerPasswordExhausted(this@VoiceRooms) }
        }

        override fun audio(
            sender: Int,
            sequence: Long,
            timestamp: Long,
            payload: ByteArray,
            length: Int,
        ) {
            // Audio is dropped while no room or playout is attached.
            val r = room ?: return
            // Only the filled part of the receive buffer is handed on.
            val playout = r.playout ?: return
            // The copy is detached from payload, so the queued audio is unaffected if payload is
            // later overwritten.
            playout.push(sender, sequence, timestamp, payload.copyOf(length))
        }
    }

    /** What the background service must hold up while we act as host or listener. */
    data class ServiceNeeds(val active: Boolean, val microphone: Boolean, val location: Boolean)

    /** A room key with its optional password, waiting to be joined. */
    data class PendingJoin(val roomKey: String, val password: String?)

    /** A one-shot user-facing line, with the time it was raised. */
    data class Notice(val text: String, val atMs: Long)

    // --- Host machine. One hosted room. ------------------------------------

    internal class Hosting(
        val roomId: ByteArray,
        val draft: RoomDraft,
        val host: VoiceHost,
        var password: RoomPassword?,
        var hotspot: RoomHostWifi?,
        val nsd: RoomNsd?,
        var payload: VoiceRoomPayload,
    ) {
        var playout: VoicePlayout? = null
        var capture: VoiceCapture? = null
        var audio: AudioSession? = null
        var location: Job? = null
        var ticker: Job? = null
        var participants: List<VoiceHost.Participant> = emptyList()
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var talk: HostTalk
        var micLive = false
        var liveSilentSince: Long? = null
        var lastLevelAt = 0L

        val battery = BatteryEstimator()
        /**
         * Lives inside Hosting, so each member is warned at most once per hosted room and the set
         * starts empty for the next room.
         */
        val warned = HashSet<Int>()            // members already warned about low battery
        var batterySampledAt = 0L
    }

    // --- Joiner machine.

    internal class Joined(
        val ann: RoomAnnouncement,
        val item: RoomItem?,
        val password: RoomPassword?,
        val machine: ParticipantMachine,
    ) {
        var conn: VoiceParticipant? = null
        var capture: VoiceCapture? = null
        var playout: VoicePlayout? = null
        var audio: AudioSession? = null
        var wifi: RoomWifiJoin? = null
        var p2p: RoomP2pJoin? = null
        var triedNsd = false
        var ticker: Job? = null
        var retry: kotlinx.coroutines.Job? = null
        var announcedLostAt = 0L
        val quality = QualityMeter()
        val battery = BatteryEstimator()
        var batterySampledAt = 0L
        var speakers: Map<Int, String> = emptyMap()
        var floorHolder: Int? = null
        var welcome: ControlMessage.Welcome? = null

        var binder: SocketBinder = SocketBinder.DEFAULT
    }
    // Forwards participant events into the room's scope; media frames go straight to playout.
    internal inner class ParticipantListener(internal val j: Joined) : VoiceParticipant.Listener {
        /**
         * Each event carries the Joined it was created for, not whatever `joined` holds when the
         * coroutine runs, so handlers can tell events from an older connection apart.
         */
        override fun handshakeStarted() { scope.launch { participantListenerHandshakeStarted(this@VoiceRooms, this@ParticipantListener) } }
        override fun joined(welcome: ControlMessage.Welcome) { scope.launch { joined(this@ParticipantListener, welcome) } }
        override fun failed(failure: JoinFailure?, retryAfterMs: Long) { scope.launch { participantListenerFailed(this@VoiceRooms, this@ParticipantListener, failure, retryAfterMs) } }
        override fun refusedAtAdmission() { scope.launch { refusedAtAdmission(this@ParticipantListener) } }
        override fun control(message: ControlMessage) { scope.launch { participantListenerControl(this@VoiceRooms, this@ParticipantListener, message) } }
        /**
         * Runs on the caller's thread without hopping into the scope. Frames that arrive while
         * playout is still null are dropped.
         */
        override fun media(sender: Int, sequence: Long, timestamp: Long, payload: ByteArray) {
            j.playout?.push(sender, sequence, timestamp, payload)
        }
        override fun disconnected() { scope.launch { participantListenerDisconnected(this@VoiceRooms, this@ParticipantListener) } }
    }

    companion object {
        private const val TAG = "HopVoice"

        private const val KEY_RECENT = "recent"
        private const val KEY_HOST_OPEN = "host_open"
        private const val KEY_BACK_NOTE = "host_back_note"
        private const val KEY_EARCONS = "earcons"
        private const val KEY_ROOM_IDS = "room_ids"

        private const val SILENT_HOST_MS = 3_000L

        /** How often the battery is sampled. */
        private const val BATTERY_SAMPLE_MS = 30_000L
    }
}
