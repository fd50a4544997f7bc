package app.hop.android.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import app.hop.android.i18n.tr
import app.hop.android.voice.audio.AudioSession
import app.hop.android.voice.audio.VoiceCapture
import app.hop.android.voice.audio.VoicePlayout
import app.hop.android.voice.wifi.HotspotPermission
import app.hop.android.voice.wifi.RoomHostWifi
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class VoiceRooms(
    private val context: Context,
    private val hooks: Hooks,
    private val scope: CoroutineScope,
) {
    private var hosting: Hosting? = null
    internal var joined: Joined? = null
    private val _session = MutableStateFlow<VoiceSessionUi?>(null)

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
                hotspotSsid = data.ssid,
                hotspotDown = false,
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
        if (h.draft.mode == 1) {
            val session = AudioSession(
                context,
                true,
                { reason ->
                    scope.launch {
                        if (hosting === h) hooks.log("pokój: dźwięk przerwany ($reason)")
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
            update { it.copy(mic = MicState.NO_PERMISSION, micPromptDismissed = false) }
            return false
        }
        val capture = VoiceCapture(
            context,
            onFrame = { p, i, l -> h.host.ownAudio(p, i, l) },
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
        update { it.copy(micLevel = level, silentTooLong = silent) }
    }
}
