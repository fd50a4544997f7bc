package app.hop.android.voice

/**
 * What the session bar shows. SessionBars.of fills it, and the host-only fields stay false for
 * listeners.
 */
public data class SessionBar(
    val kind: SessionBarKind,
    val title: String,
    val roomName: String,
    /** Live indicator: always for the host, for a listener while audio is flowing. */
    val live: Boolean,
    /** Shows the mute toggle - true while listening or paused. */
    val muteToggle: Boolean,
    /** Shows the mic toggle - host only. */
    val micToggle: Boolean,
    /** Whether the bar can be dismissed. Listener only. */
    val dismissable: Boolean,
    /** The host's location sharing is on. */
    val sharingDirection: Boolean,
)
