package app.hop.android.voice

import android.content.Context
import app.hop.android.location.Positioning
import app.hop.android.model.Author
import app.hop.android.voice.net.VoiceHost
import app.hop.core.crypto.IdentityKeys
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.VoiceRoomPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class VoiceRooms(
    private val context: Context,
    private val hooks: Hooks,
    private val scope: CoroutineScope,
    private val _session: MutableStateFlow<VoiceSessionUi?>,
) {
    enum class VoiceAlert { LOST, CLOSED, KICKED, BATTERY, SPEAKER_GRANTED, HOTSPOT_STOPPED }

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
        fun identity(): IdentityKeys
        suspend fun publicCard(): ProfileCard
        fun authorOf(key: String, claimed: String): Author
        fun log(text: String)
        fun alert(kind: VoiceAlert, roomName: String, detail: String? = null)
        suspend fun announce(payload: VoiceRoomPayload, hotspotInNearby: Boolean): Boolean
        suspend fun codePayload(roomId: ByteArray): VoiceRoomPayload?
        fun withdraw(roomId: ByteArray)
        fun participants(roomId: ByteArray, count: Int)
        fun service(running: Boolean)
    }

    private var joined: Joined? = null
    private var hosting: Hosting? = null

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
            scope.launch(Dispatchers.Main) { teardownJoinTransports(wifi, p2p) }
        }
        // Passing false leaves the password intact for a later use of the same Joined.
        if (wipePassword) { j.password?.wipe() }
        // Only the current session may clear reconnect state and stop the service; a stale Joined
        // is torn down silently.
        if (joined === j) {
            update { it.copy(reconnect = null) }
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
        j.wifi?.let { wifi -> withContext(Dispatchers.Main) { wifi.stop() } }
        j.p2p?.let { p2p -> withContext(Dispatchers.Main) { p2p.stop() } }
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

    companion object

    inner class HostListener : VoiceHost.Listener {
        var room: Hosting? = null

        override fun log(text: String) = hooks.log(text)

        override fun participants(list: List<VoiceHost.Participant>) {
            // Handling moves onto scope instead of running inside the listener callback.
            scope.launch { participantsChanged(this@HostListener, list) }
        }

        override fun floor(holder: Int?, sinceMs: Long?) {
            scope.launch { floorChanged(this@HostListener, holder, sinceMs) }
        }

        override fun hostTurnEnded() {
            scope.launch { onHostTurnEnded(this@HostListener) }
        }

        override fun passwordExhausted() {
            scope.launch { onPasswordExhausted(this@VoiceRooms) }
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
            val pb = r.playout ?: return
            // The copy is detached from payload, so the queued audio is unaffected if payload is
            // later overwritten.
            pb.push(sender, sequence, timestamp, payload.copyOf(length))
        }
    }
}
