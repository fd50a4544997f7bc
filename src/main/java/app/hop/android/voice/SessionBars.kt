package app.hop.android.voice

import app.hop.android.i18n.tr

/**
 * The session bar's truth table: maps the active [VoiceSessionUi] to the bar to show, or null for none.
 */
public object SessionBars {
    /**
     * Returns null for Failed and Left, so no bar is shown in those phases.
     */
    public fun of(s: VoiceSessionUi): SessionBar? {
        // The host's bar ignores the room phase entirely; it depends only on broadcast, mic and
        // location state.
        if (s.host) {
            return SessionBar(
                kind = SessionBarKind.HOST,
                title = hostTitle(s),
                roomName = s.roomName,
                live = true,
                muteToggle = false,
                // Broadcast on & mic permitted → the mic-mute toggle is offered; otherwise hidden.
                micToggle = s.broadcast && s.mic != MicState.NO_PERMISSION,
                dismissable = false,
                sharingDirection = s.location.on,
            )
        }
        // The listener bar follows the room phase. This when is exhaustive over the sealed
        // interface, so a new RoomPhase must be mapped here or the code will not compile.
        val kind = when (val p = s.phase) {
            is RoomPhase.Joining -> SessionBarKind.JOINING
            // Any non-null paused value counts as paused, whatever it holds.
            RoomPhase.Connected -> if (s.paused != null) SessionBarKind.PAUSED else SessionBarKind.LISTENING
            is RoomPhase.Reconnecting -> SessionBarKind.RECONNECTING
            RoomPhase.Lost -> SessionBarKind.LOST
            RoomPhase.ClosedByHost -> SessionBarKind.CLOSED
            is RoomPhase.Kicked -> SessionBarKind.KICKED
            is RoomPhase.Failed, RoomPhase.Left -> return null
        }
        return SessionBar(
            kind = kind,
            title = when (kind) {
                SessionBarKind.LISTENING -> tr("Słuchasz")
                SessionBarKind.PAUSED -> tr("Wstrzymano")
                SessionBarKind.JOINING -> tr("Łączę…")
                SessionBarKind.RECONNECTING -> tr("Łączę ponownie…")
                SessionBarKind.LOST -> tr("Nie słyszysz · połączenie zerwane")
                SessionBarKind.CLOSED -> tr("Pokój zamknięty")
                SessionBarKind.KICKED -> tr("Usunięto Cię")
                // Never reached, because the host returned earlier. This branch only keeps the
                // when exhaustive.
                SessionBarKind.HOST -> ""
            },
            roomName = s.roomName,
            live = kind == SessionBarKind.LISTENING && s.audioFlowing,
            // Mute offered while listening or paused; hidden in the other listener variants.
            muteToggle = kind == SessionBarKind.LISTENING || kind == SessionBarKind.PAUSED,
            micToggle = false,
            // A listener can dismiss the bar only once the session has ended.
            dismissable = kind == SessionBarKind.LOST || kind == SessionBarKind.CLOSED ||
                kind == SessionBarKind.KICKED,
            sharingDirection = false, // only the host's bar reflects location sharing
        )
    }

    /**
     * The listener count fills {0}. The wording changes with broadcast, not with the count.
     */
    public fun hostTitle(s: VoiceSessionUi): String = if (s.broadcast) tr("Twój pokój · {0} słucha", s.listeners)
    else tr("Twój pokój · {0} w pokoju", s.listeners)
}
