package app.hop.android.voice

/**
 * The lifecycle of one room as this phone experiences it: joining step by step,
 * connected, reconnecting after a dropped link, and the ways a room ends.
 *
 * Everything is decided from inputs: [tick] is the clock, the step handshakes are
 * what the callers feed in from their layers.
 *
 * Deadlines are per *step*, not per join: a join that spends a minute scanning for
 * Wi-Fi must not be cut off because loading the host took four seconds.
 */
class ParticipantMachine(
    /** The room has a password, so the join passes through the PASSWORD step. */
    private val passwordRoom: Boolean,
    now: Long,
    /** The step the join starts at. */
    startAt: JoinStep = JoinStep.WIFI,
) {
    var phase: RoomPhase = RoomPhase.Joining(startAt, now)
        private set

    /** Set once audio has started; decides whether a lost link reconnects or fails the join. */
    var everConnected = false
        private set

    private fun step(s: JoinStep, now: Long) {
        val cur = phase
        // A repeated step keeps its original start time, so a duplicate handshake never extends
        // that step's deadline.
        if (cur is RoomPhase.Joining && cur.step == s) return
        // Step events are ignored once connected or ended. During a reconnect they leave the phase
        // and its start time unchanged.
        if (cur !is RoomPhase.Joining && cur !is RoomPhase.Reconnecting) return
        // A reconnect keeps its phase; only a join moves on to the next step.
        phase = if (cur is RoomPhase.Reconnecting) cur else RoomPhase.Joining(s, now)
    }

    fun wifiAttempt(attempt: Int, now: Long) {
        val cur = phase
        if (cur is RoomPhase.Joining && cur.step == JoinStep.WIFI) {
            // Each new Wi-Fi attempt restarts the step clock, so the 65 s limit applies per
            // attempt, not per join.
            phase = RoomPhase.Joining(JoinStep.WIFI, now, attempt)
        }
    }

    fun networkReady(now: Long) = step(JoinStep.HOST, now)

    fun handshakeStarted(now: Long) {
        if (passwordRoom) step(JoinStep.PASSWORD, now)
    }

    fun joined(now: Long) {
        if (ended) return
        // A reconnect that gets back in is connected again straight away.
        if (phase is RoomPhase.Reconnecting) {
            phase = RoomPhase.Connected
            return
        }
        // The last step: "Connected" is claimed once audio actually flows.
        phase = RoomPhase.Joining(JoinStep.AUDIO, now)
    }

    fun audioStarted() {
        if (ended) return
        everConnected = true
        phase = RoomPhase.Connected
    }

    fun failed(error: JoinError, now: Long, retryAfterMs: Long = 0, attemptsLeft: Int? = null) {
        if (ended) return
        // A retryable failure mid-reconnect is noise: the reconnect keeps trying.
        if (phase is RoomPhase.Reconnecting && error.retryable) return
        phase = RoomPhase.Failed(error, retryAfterMs, now, attemptsLeft)
    }

    /** The hub route went away. Reconnect if we ever had a room; otherwise it was never on. */
    fun linkLost(now: Long) {
        if (ended) return
        // Only audioStarted sets this, so losing the link after joined() but before audio still
        // fails the join as HOST_UNREACHABLE.
        if (!everConnected) {
            // The host was unreachable - no room had started. This is a join failure,
            // with an answer the user can act on, not a dead room.
            phase = RoomPhase.Failed(JoinError.HOST_UNREACHABLE, 0, now)
            return
        }
        // Repeated losses keep the first start time, so the 120 s give-up counts from the first
        // drop.
        if (phase !is RoomPhase.Reconnecting) phase = RoomPhase.Reconnecting(now)
    }

    /** The host closed the room. Ends us even from Connected, and replaces Lost. */
    fun closedByHost() {
        // Only Lost can be overwritten; every other ended phase stays as it is.
        if (ended && phase !is RoomPhase.Lost) return
        phase = RoomPhase.ClosedByHost
    }

    /** Kicked may arrive before the link even drops, and must win over reconnecting. */
    fun kicked(banned: Boolean) {
        // There is no ended guard here, so this overwrites any phase, even Failed or ClosedByHost.
        phase = RoomPhase.Kicked(banned)
    }

    fun left() {
        phase = RoomPhase.Left
    }

    fun tick(now: Long) {
        when (val cur = phase) {
            is RoomPhase.Joining -> {
                val limit = if (cur.step == JoinStep.WIFI) WIFI_STEP_TIMEOUT_MS else STEP_TIMEOUT_MS
                // Deadlines fire only on tick. For example, HOST entered at 10_000 fails on the
                // first tick at or after 25_000.
                if (now - cur.since >= limit) {
                    val error = when (cur.step) {
                        JoinStep.WIFI -> JoinError.NO_WIFI_FOUND
                        JoinStep.HOST -> JoinError.HOST_UNREACHABLE
                        JoinStep.PASSWORD,
                        JoinStep.AUDIO,
                        -> JoinError.TIMEOUT
                    }
                    phase = RoomPhase.Failed(error, 0, now)
                }
            }
            is RoomPhase.Reconnecting -> if (now - cur.since >= RECONNECT_GIVE_UP_MS) {
                // For example, a reconnect that began at 5_000 is Lost on the first tick at or
                // after 125_000.
                phase = RoomPhase.Lost
            }
            else -> Unit
        }
    }

    /** A finished room: joins, failures and link events no longer change it. */
    val ended: Boolean
        get() = phase is RoomPhase.Lost || phase is RoomPhase.ClosedByHost ||
            phase is RoomPhase.Kicked || phase is RoomPhase.Left ||
            phase is RoomPhase.Failed

    val joining: Boolean
        get() = phase is RoomPhase.Joining

    companion object {
        /** Any step silent for this long has failed. */
        const val STEP_TIMEOUT_MS = 15_000L

        /** Scanning for Wi-Fi is slow, so its step gets longer. */
        const val WIFI_STEP_TIMEOUT_MS = 65_000L

        /** Keep reconnecting this long before the room counts as lost. */
        const val RECONNECT_GIVE_UP_MS = 120_000L

        /** How often a reconnect is retried. */
        const val RECONNECT_EVERY_MS = 3_000L
    }
}
