/*
 * Builds the voice-session notification from a VoiceSessionUi snapshot: actions picks the buttons,
 * compactIndices caps the collapsed slots at two, and line picks one status text. All are pure
 * functions of their arguments with no shared state, so they can be recomputed on every change.
 */
package app.hop.android.voice

import app.hop.android.i18n.tr

object VoiceNotification {

    /**
     * Branches run in order: a non-broadcasting host gets only OPEN, and a listener who is not a
     * speaker gets a mic toggle plus LEAVE.
     */
    fun actions(s: VoiceSessionUi): List<NotifAction> = when {
        s.host && !s.broadcast -> listOf(NotifAction.OPEN)
        !s.host && !s.speaker -> {
            // A null paused value offers MUTE; any non-null value offers UNMUTE.
            val mic = if (s.paused == null) NotifAction.MUTE else NotifAction.UNMUTE
            listOf(mic, NotifAction.LEAVE)
        }
        else -> buildList {
            when {
                // Without a live mic, MIC_ON is added only when permission is held, so the list
                // may be just OPEN.
                s.mic == MicState.LIVE -> add(NotifAction.MIC_OFF)
                s.micPermission -> add(NotifAction.MIC_ON)
            }
            add(NotifAction.OPEN)
        }
    }

    /** The action slots shown in the collapsed notification. */
    fun compactIndices(actions: Int): IntArray = IntArray(minOf(2, actions.coerceAtLeast(0))) { it }

    fun line(s: VoiceSessionUi): String {
        if (s.host) {
            // A missing battery reading shows as 0%.
            val batteryPct = if (s.battery != null) s.battery.pct else 0
            val text = if (!s.broadcast) tr("{0} w pokoju · bateria {1}%", s.listeners, batteryPct)
            else if (s.mic == MicState.LIVE) tr("Nadajesz · {0} słucha · bateria {1}%", s.listeners, batteryPct)
            else tr("Wyciszony · {0} słucha · bateria {1}%", s.listeners, batteryPct)
            return if (s.location.on) "$text · ${tr("pokazujesz kierunek")}" else text
        }
        // Listener: connection phase first, then link quality, then playback state.
        return when {
            // Connection phase outranks quality, which outranks pause, so a Reconnecting session
            // on a weak link shows the reconnecting text.
            s.phase is RoomPhase.Joining -> tr("Łączę…")
            s.phase is RoomPhase.Reconnecting -> tr("Łączę ponownie…")
            s.phase == RoomPhase.Lost -> tr("Połączenie zerwane — nie słyszysz")
            s.phase == RoomPhase.ClosedByHost -> tr("Pokój zamknięty przez gospodarza.")
            s.phase is RoomPhase.Kicked -> tr("Usunięto Cię z pokoju.")
            s.quality == Quality.WEAK || s.quality == Quality.BAD ->
                tr("Słabe połączenie — podejdź bliżej gospodarza")
            s.paused != null -> tr("Wstrzymano")
            else -> tr("Słuchasz · {0}", s.hostAuthor?.shown.orEmpty())
        }
    }
}
