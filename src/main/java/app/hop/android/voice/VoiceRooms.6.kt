package app.hop.android.voice

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import app.hop.android.i18n.tr
import app.hop.android.voice.wifi.LocalAddresses
import app.hop.core.crypto.CryptoProvider
import app.hop.core.model.toHex
import app.hop.core.protocol.Packet
import app.hop.core.voice.RoomAnnouncement
import app.hop.core.voice.RoomCheck
import app.hop.core.voice.RoomLink
import app.hop.core.voice.RoomLinkProblem
import app.hop.core.voice.RoomPassword
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VoiceRooms(
    internal val context: Context,
    private val crypto: CryptoProvider,
    internal val hooks: Hooks,
    private val scope: CoroutineScope,
    private val _session: MutableStateFlow<VoiceSessionUi?>,
    private val prefs: SharedPreferences,
    private val notice: StateFlow<Notice?>,
) {
    companion object

    private var hosting: Hosting? = null
    internal var joined: Joined? = null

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
        prefs.edit().remove("host_open").apply()
        h.ticker?.cancel()
        h.location?.cancel()
        h.capture?.stop()
        h.playout?.stop()
        h.audio?.release()
        // The announcement is withdrawn under runCatching so that a failure there cannot skip
        // stopping the kit and disposing the keys.
        withContext(Dispatchers.IO) {
            runCatching { h.kit.withdrawAnnouncement() }
            h.kit.stop(); h.crypto.dispose(); h.deviceKeys.dispose()
        }
        // The password is wiped only after the kit has stopped.
        h.password?.wipe(); h.password = null
        h.nsd?.unregister()
        h.hotspot?.let { withContext(Dispatchers.Main) { it.stop() } }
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
        // własny pokój zamykamy przed dołączeniem do cudzego
        if (hosting != null && closeHosting()) notice(tr("Pokój zamknięty."))
        // Every check that does not need the password runs before this point. Those failures leave
        // the own room and the current join untouched.
        joined?.let { endJoined(it, true) }
        // A missing password is checked as an empty string. It is rejected here only after the own
        // room and the previous join have already ended.
        val transientPassword = if (p.passwordProtected) (password ?: "").let {
            RoomPassword.of(it) ?: return@launch failJoin(item, packet, JoinError.PASSWORD)
        } else null
        // przy hotspocie najpierw trzeba wejść na Wi-Fi gospodarza
        val firstPhase = if (kind == RoomLinkKind.HOTSPOT) JoinStep.WIFI else JoinStep.HOST
        val j = Joined(announcement, item, transientPassword, ParticipantMachine(p.passwordProtected, now(), firstPhase))
        // `joined` is set before the ticker starts, so the ticker sees this session.
        joined = j
        val sponsorId = announcement.host.hex()
        val ownerKey = announcement.host.fingerprint()
        _session.value = VoiceSessionUi(
            isHost = false, roomName = item?.name ?: p.name, mode = p.mode, language = p.language,
            roomKey = RoomCatalog.keyOf(sponsorId, p.roomId.toHex()),
            host = item?.host ?: hooks.authorOf(sponsorId, p.hostName),
            ownerShort = RoomCatalog.shortId(ownerKey), ownerFull = ownerKey.uppercase(),
            passwordProtected = p.passwordProtected,
            sharesSourceLocation = p.sharesSourceLocation, openedAt = p.openedAt,
            maxParticipants = p.maxParticipants, phase = j.machine.phase,
            ssid = p.hotspot?.ssid, link = kind, micGranted = micGranted(),
            pttState = if (p.mode == 1 && !micGranted()) PttState.NO_MIC else PttState.FREE,
            warning = item != null && item.nameWarning,
            redWarning = item != null && (item.redWarning || item.host.notPartner),
            resemblesPartner = item?.let { it.host.resemblesPartner ?: it.nameResemblesPartner ?: it.sameNameAsPartner },
            mimicry = item != null && (item.host.mimicry || item.nameMimicry))
        j.ticker = scope.launch { joinTicker(j) }
        if (kind == RoomLinkKind.HOTSPOT) joinHostWifi(j) else when {
            // bez Wi-Fi nie ma jak dotrzeć do gospodarza
            !LocalAddresses.onWifi(context) -> failJoined(j, if (LocalAddresses.wifiEnabled(context)) JoinError.WRONG_NETWORK else JoinError.WIFI_OFF)
            else -> { j.machine.networkReady(now()); publishPhase(j); connect(j) }
        }
    }

}
