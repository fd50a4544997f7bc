package app.hop.android.voice

import android.content.Context
import app.hop.android.i18n.tr
import app.hop.android.voice.audio.VoiceCapture
import app.hop.core.voice.ControlMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VoiceRooms(
    internal val context: Context,
    private val scope: CoroutineScope,
    internal val hooks: Hooks,
) {
    internal var joined: Joined? = null

    private val _session = MutableStateFlow<VoiceSessionUi?>(null)

    enum class VoiceAlert {
        LOST,
        CLOSED,
        KICKED,
        BATTERY,
        SPEAKER_GRANTED,
        HOTSPOT_STOPPED,
    }

    /** Mutes playout and marks the session as paused by the user. */
    fun pause(): Job = scope.launch {
        val joined1 = joined ?: return@launch
        joined1.playout?.muted = true
        update { it.copy(pauseReason = PauseReason.MANUAL) }
        hooks.service(true)
    }

    internal fun onControl(j: Joined, m: ControlMessage) {
        // Without a welcome the index falls back to 0, so floor messages addressed to index 0 are
        // treated as addressed to this participant.
        val participantIndex = j.welcome?.participantIndex ?: 0
        when (m) {
            is ControlMessage.SourceLocation -> update {
                it.copy(
                    sourceFix = SourceFix(
                        m.position.latE7, m.position.lonE7, m.position.accuracyMeters, m.locatedAt,
                    ),
                    sourceWithdrawn = false,
                )
            }

            ControlMessage.LocationWithdrawn -> update { it.copy(sourceFix = null, sourceWithdrawn = true) }

            is ControlMessage.FloorGrant -> if (m.index == participantIndex) {
                if (startTalking(j)) {
                    update { it.copy(ptt = PttState.TALKING, talkStartedAt = now(), talkMaxMs = m.maxTalkMs) }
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
                val byHost = j.floorHolder == 0
                update { it.copy(ptt = PttState.FREE, talkStartedAt = null) }
                if (wasTalking) {
                    note(
                        if (byHost) tr("Przerwano — mówi gospodarz.")
                        else tr("Koniec czasu — puść i przytrzymaj ponownie.")
                    )
                }
            }

            is ControlMessage.FloorDeny -> {
                // Reason 1 means no right to speak in this room; any other reason means the
                // channel is taken.
                update { it.copy(ptt = if (m.reason == 1) PttState.NO_FLOOR else PttState.BUSY) }
                note(
                    if (m.reason == 1) tr("Nie masz teraz głosu w tym pokoju — możesz słuchać.")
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
                if (m.speaker == 0 && previous == participantIndex &&
                    _session.value?.ptt == PttState.TALKING
                ) {
                    stopTalking(j)
                    update { it.copy(ptt = PttState.BUSY, talkStartedAt = null) }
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
                        floorSpeaker = m.speaker,
                        floorSince = if (m.speaker != null) now() else null,
                        floorSpeakerName = speakerName,
                        ptt = ptt,
                    )
                }
            }

            // In mode 1 a grant only lifts NO_FLOOR. In other modes it gives the speaker role,
            // with the mic starting muted.
            ControlMessage.SpeakerGrant -> if (j.ann.payload.mode == 1) {
                update { it.copy(ptt = if (it.ptt == PttState.NO_FLOOR) PttState.FREE else it.ptt) }
                note(tr("Możesz znowu mówić w tym pokoju."))
            } else {
                update { it.copy(mic = MicState.MUTED, speaker = true) }
                note(tr("Masz głos jako mówca w tym pokoju."))
                if (!hooks.appVisible()) hooks.alert(VoiceAlert.SPEAKER_GRANTED, j.ann.payload.name)
            }

            ControlMessage.SpeakerRevoke -> {
                stopTalking(j)
                if (j.ann.payload.mode == 1) {
                    update {
                        it.copy(
                            ptt = if (it.ptt == PttState.NO_MIC) it.ptt else PttState.NO_FLOOR,
                            talkStartedAt = null,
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
                if (floorHolder != null && floorHolder != 0) {
                    update { it.copy(floorSpeakerName = j.speakers[floorHolder]) }
                }
            }

            is ControlMessage.Kick -> {
                // The phase is published and the alert raised before cleanup, while j is still
                // intact.
                j.machine.kicked(m.reason == 1)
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
        update { it.copy(note = text, noteAt = now()) }
    }

    /** Turns the mic on or off for a participant who holds the speaker role. */
    private fun joinedSetSpeakerMic(live: Boolean) {
        val joined1 = joined ?: return
        // Only participants holding the speaker role can toggle the mic; anyone else is ignored.
        if (_session.value?.speaker != true) return
        if (live) {
            if (!startTalking(joined1)) return
            update { it.copy(mic = MicState.LIVE) }
        } else {
            stopTalking(joined1)
            update { it.copy(mic = MicState.MUTED) }
        }
        hooks.service(true)
    }

    /** Starts capturing and sending mic audio; returns false when the mic could not be opened. */
    private fun startTalking(j: Joined): Boolean {
        // Repeated grants reuse the running capture instead of opening the mic twice.
        if (j.capture?.active == true) return true
        if (!micGranted()) {
            update { it.copy(ptt = PttState.NO_MIC, pttHeld = false) }
            return false
        }
        val conn = j.conn ?: return false
        val capture = VoiceCapture(
            context,
            onFrame = { p, n, _ -> conn.sendAudio(p, n) },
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
}
