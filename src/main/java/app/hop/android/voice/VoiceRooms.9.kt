package app.hop.android.voice

import app.hop.android.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VoiceRooms(
    private val scope: CoroutineScope,
    internal val hooks: Hooks,
) {

    /** The room currently joined, or null when none is. */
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
            }, talkingSince = null) }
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
            if (t - j.batterySampledAt >= 30_000L || j.batterySampledAt == 0L) {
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
            val staless = c?.lastFrameAt
            val ctlAge = c?.lastControlAt
            j.quality.sample(t, p.played, p.concealed, staless, ctlAge, p.targetDelayMs)
            // A sender counts as speaking for 1.5 s after its last sound.
            val lastSp = p.lastSender
            val talkingRecently = lastSp != null && t - p.lastSoundAt < 1500L
            // Index 0 is this device, shown through selfSpeaking with no name; an index missing
            // from speakers gives an empty name.
            val lastSpName = if (talkingRecently && lastSp != 0) lastSp?.let { j.speakers[it] }.orEmpty() else null
            update {
                it.copy(
                    quality = if (j.machine.phase is RoomPhase.Reconnecting) Quality.NONE
                             else j.quality.level(t),
                    latencyMs = j.quality.latencyMs,
                    speaking = talkingRecently,
                    speakerName = lastSpName,
                    selfSpeaking = talkingRecently && lastSp == 0,
                )
            }
        }
        // The link is lost when nothing has come from the host for 3 s.
        val lastAudio = maxOf(c?.lastControlAt ?: 0L, c?.lastFrameAt ?: 0L)
        // A link that has not yet received anything (lastAudio 0) never times out; with the last
        // frame at 20_000 ms, a tick at 23_001 drops it.
        if (j.machine.phase == RoomPhase.Connected && c != null
            && lastAudio > 0L && t - lastAudio > 3000L) {
            c.leave()
            linkLost(j)
        }
        // While reconnecting without a connection, try again after 3 s.
        if (j.machine.phase is RoomPhase.Reconnecting && j.conn == null) {
            // Ticks keep coming while reconnecting, so at most one delayed attempt is pending at a
            // time.
            if (j.retry?.isActive != true) {
                j.retry = scope.launch {
                    delay(3000L)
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
        val remember = old.ann.packet.encode()
        val item = old.item
        val password = old.password
        endJoined(old, notifyHost = false, wipe = false)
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
        j.ticker = scope.launch { retryTicker(j) }
        if (hotspot) joinHostWifi(j) else {
            j.machine.networkReady(now())
            connect(j)
        }
        hooks.log("pokój: ponowne łączenie (${remember.size} B)")
    }

    /** Leaves the joined room, clears the session and turns the service off. */
    fun leave() = scope.launch {
        joined?.let { endJoined(it, notifyHost = true) }
        _session.value = null
        hooks.service(false)
    }

}
