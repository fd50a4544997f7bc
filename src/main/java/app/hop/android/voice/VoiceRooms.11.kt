package app.hop.android.voice

import android.content.Context
import app.hop.android.voice.audio.AudioSession
import app.hop.android.voice.audio.VoiceCapture
import app.hop.android.voice.audio.VoicePlayout
import app.hop.android.voice.net.SocketBinder
import app.hop.android.voice.net.VoiceHost
import app.hop.android.voice.net.VoiceParticipant
import app.hop.android.voice.wifi.RoomHostWifi
import app.hop.android.voice.wifi.RoomNsd
import app.hop.android.voice.wifi.RoomP2pJoin
import app.hop.android.voice.wifi.RoomWifiJoin
import app.hop.core.protocol.VoiceRoomPayload
import app.hop.core.voice.ControlMessage
import app.hop.core.voice.JoinFailure
import app.hop.core.voice.RoomAnnouncement
import app.hop.core.voice.RoomPassword
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VoiceRooms(private val context: Context, private val node: Node, private val profileName: () -> String, goIntoRange: () -> Unit, scope: CoroutineScope) {
    private val scope: CoroutineScope = scope

    /** What the background service must hold up while we act as host or listener. */
    data class ServiceNeeds(val active: Boolean, val microphone: Boolean, val location: Boolean)

    /** A room key with its optional password, waiting to be joined. */
    data class PendingJoin(val roomKey: String, val password: String?)

    /** A one-shot user-facing line, with the time it was raised. */
    data class Notice(val text: String, val atMs: Long)

    /**
     * Null means no notice is pending. Notice is a data class and StateFlow skips values equal to
     * the current one, so atMs lets the same text be raised again.
     */
    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice

    // --- Host machine. One hosted room. ------------------------------------

    private class Hosting(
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

    private class Joined(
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
    /**
     * Null when not in a room. Only one joined room is held at a time.
     */
    private var joined: Joined? = null

    // Forwards participant events into the room's scope; media frames go straight to playout.
    private inner class ParticipantListener(private val j: Joined) : VoiceParticipant.Listener {
        /**
         * Each event carries the Joined it was created for, not whatever `joined` holds when the
         * coroutine runs, so handlers can tell events from an older connection apart.
         */
        override fun handshakeStarted() { scope.launch { onHandshakeStarted(j) } }
        override fun joined(welcome: ControlMessage.Welcome) { scope.launch { onJoined(j, welcome) } }
        override fun failed(failure: JoinFailure?, retryAfterMs: Long) { scope.launch { onFailed(j, failure, retryAfterMs) } }
        override fun refusedAtAdmission() { scope.launch { onRefused(j) } }
        override fun control(message: ControlMessage) { scope.launch { onControl(j, message) } }
        /**
         * Runs on the caller's thread without hopping into the scope. Frames that arrive while
         * playout is still null are dropped.
         */
        override fun media(sender: Int, sequence: Long, timestamp: Long, payload: ByteArray) {
            j.playout?.push(sender, sequence, timestamp, payload)
        }
        override fun disconnected() { scope.launch { onDisconnected(j) } }
    }

    enum class VoiceAlert {
        LOST,
        CLOSED,
        KICKED,
        BATTERY,
        SPEAKER_GRANTED,
        HOTSPOT_STOPPED,
    }
}
