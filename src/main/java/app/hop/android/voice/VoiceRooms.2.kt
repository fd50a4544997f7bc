package app.hop.android.voice

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.voice.net.VoiceHost
import app.hop.android.voice.wifi.HotspotPermission
import app.hop.android.voice.wifi.LocalAddresses
import app.hop.android.voice.wifi.RoomHostWifi
import app.hop.android.voice.wifi.RoomNsd
import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.SenderTrust
import app.hop.core.model.SystemRandom
import app.hop.core.model.toHex
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.RoomIds
import app.hop.core.voice.RoomPassword
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VoiceRooms(

    private val context: Context,
    private val crypto: CryptoProvider,
    private val hooks: Hooks,
    private val scope: CoroutineScope,
    private val _session: MutableStateFlow<VoiceSessionUi?>,
    private val prefs: SharedPreferences,
) {

    // ── aktywny pokój po stronie gospodarza ───────────────────────────────────

    private var hosting: Hosting? = null

    // ── pokoje, do których się przyłączam ─────────────────────────────────────

    private var joined: Joined? = null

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
            withContext(Dispatchers.Main) { onStep(CreateStep.HOTSPOT_START) }
            val wifi = RoomHostWifi(context)
            when (val result = startHotspot(wifi)) {
                is RoomHostWifi.Result.Started -> {
                    hotspot = wifi
                    hotspotData = hotspotDataOf(result)
                    // A started hotspot can still produce no usable payload. The radio is stopped
                    // on the main thread before failing.
                    if (hotspotData == null) {
                        withContext(Dispatchers.Main) { wifi.stop() }
                        return@launch finish(CreateProblem.HOTSPOT)
                    }
                    addresses = result.addresses
                }
                else -> {
                    // Only a Failed result carries steps. Any other result logs null here.
                    hooks.log("pokój: sieć Wi\u2011Fi nie ruszyła (${(result as? RoomHostWifi.Result.Failed)?.steps?.joinToString("; ")})")
                    withContext(Dispatchers.Main) { wifi.stop() }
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
        withContext(Dispatchers.Main) { onStep(CreateStep.OPENING) }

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
            withContext(Dispatchers.IO) { host.port() }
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
        hosting.talk = HostTalk(
            object : HostTalk.Mic {
                override fun granted(): Boolean = micGranted()
                override fun restart() {
                    startHostAudio(hosting)
                }
            },
        ) { on -> host.hostTalk(on) }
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
            .putString("recent", RoomDrafts.encodeRecent(RoomDrafts.remember(recentDrafts(), draft)))
            .apply()

        // Stan sesji gospodarza.
        val fingerprint = identity.nodeId.fingerprint()
        _session.value = VoiceSessionUi(
            inRoom = true,
            roomName = draft.name.trim(),
            mode = draft.mode,
            language = shared.language,
            key = RoomCatalog.keyOf(identity.nodeId.hex(), roomId.toHex()),
            self = Author(hostName, SenderTrust.VERIFIED_IN_PERSON, fingerprint),
            selfShortId = RoomCatalog.shortId(fingerprint),
            selfFingerprint = fingerprint.uppercase(Locale.ROOT),
            selfProtected = password != null,
            openedAt = shared.openedAt,
            hostLocation = HostLocationUi(false),
            maxParticipants = draft.maxPeople,
            state = if (micGranted()) MicState.MUTED else MicState.NO_PERMISSION,
            linkKind = if (hotspotData != null) RoomLinkKind.HOTSPOT else RoomLinkKind.SHARED,
            sharedHotspot = draft.hotspotInNearby,
            hotspotSsid = hotspotData?.ssid.orEmpty(),
            qrContent = qr,
            micGranted = micGranted(),
        )
        startHostAudio(hosting)
        // Mapa ruszy dopiero teraz — dopytanie o zgodę nie przerwie otwierania
        // pokoju. Jej brak zgłaszamy, zamiast przemilczeć.
        if (draft.shareLocation) setHostLocation(true)
        else if (outcome.locationRefused) {
            // The refusal is shown rather than silently hiding the map option.
            update {
                it.copy(
                    hostLocation = HostLocationUi(false, refused = true),
                )
            }
        }
        // Every second the host is given the current time until the job is cancelled. The job is
        // kept on the room so it can be cancelled with it.
        hosting.ticker = scope.launch {
            while (isActive) {
                delay(1_000L)
                hosting.host.tick(now())
            }
        }
        hooks.service(true)

        // Zapamiętaj, że pokój jest otwarty.
        if (!demo) {
            // The open flag is written only after every step above has succeeded.
            prefs.edit().putBoolean("host_open", true).apply()
        }

        val mode = if (hotspotData != null) "sieć Wi\u2011Fi gospodarza" else "wspólna sieć"
        hooks.log("pokój otwarty: $mode, port $port")
        finish(null)
    }

    companion object
}
