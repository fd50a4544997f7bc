package app.hop.android.voice

import android.content.Context
import app.hop.android.i18n.tr
import app.hop.android.location.Positioning
import app.hop.android.voice.net.VoiceHost
import app.hop.core.model.NodeId
import app.hop.core.voice.RoomPassword
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Coordinates voice rooms: the room this device hosts ([Hosting]) and the room
 * it has joined ([Joined]). Logging, alerts and the foreground service are
 * reached through [Hooks].
 */
class VoiceRooms {

    /** The room this device hosts, if any. */
    private var hosting: Hosting? = null

    /** A room that someone else hosts. */
    internal var joined: Joined? = null

    internal val context: Context
    internal val hooks: Hooks
    private val scope: CoroutineScope

    private val _session: MutableStateFlow<VoiceSessionUi?>

    private val notice: StateFlow<Notice>

    companion object {}

    enum class VoiceAlert { LOST, CLOSED, KICKED, BATTERY, SPEAKER_GRANTED, HOTSPOT_STOPPED }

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
        if (h.draft.mode == 1) {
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
                callActive = false,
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
        if (h.draft.mode != 1) return@launch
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
        // Invalid text leaves the password and the editing state as they were.
        val p = RoomPassword.of(text) ?: return@launch
        h.password = p
        // The new password is stored before it is sent to the room.
        setHostPassword(text)
        h.host.changePassword(p)
        update { it.copy(editingPassword = false) }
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
                    staleSinceMs = if (was) now() else null,
                ))
            }
            hooks.service(running = true)
            return@launch
        }
        if (!Positioning.hasPermission(context)) {
            // Without permission, no tracking starts and the service is not refreshed.
            update { it.copy(location = HostLocationUi(on = false, needsPermission = true)) }
            return@launch
        }
        update { it.copy(location = HostLocationUi(on = true, waitingForFix = true)) }
        hooks.service(running = true)
        h.location = scope.launch {
            trackHostLocation(h)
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
        batteryNow()?.let { (percent, plugged) ->
            // Sample at most every half minute, and always on the first tick.
            if (now - h.batterySampledAt >= 30_000 || h.batterySampledAt == 0L) {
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

}
