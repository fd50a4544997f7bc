package app.hop.android.voice

/**
 * The bar's variant. HOST comes from the host flag; the others come from the room phase.
 */
public enum class SessionBarKind {
    /** Host. */
    HOST,
    /** Listener, audio playing. */
    LISTENING,
    /** Listener, audio paused. */
    PAUSED,
    /** Join in flight. */
    JOINING,
    /** Connection dropped, reconnecting. */
    RECONNECTING,
    /** Reconnecting gave up. */
    LOST,
    /** Room closed by the host. Listener only. */
    CLOSED,
    /** Removed by the host. Listener only. */
    KICKED,
}
