package app.hop.android.voice

/**
 * One phase of a room session. Failed and Left show no session bar; every other phase maps to one
 * bar kind, and Connected splits on whether audio is paused.
 */
public sealed interface RoomPhase {
    /** A join is in flight; [step] names the current step. */
    public data class Joining(
        val step: JoinStep,
        /** Start time of the current attempt. */
        val since: Long,
        /** Which attempt this is, starting at 1. */
        val attempt: Int = 1,
    ) : RoomPhase

    /** Connected to the room. */
    public data object Connected : RoomPhase

    /** Connection dropped; reconnecting since [since]. */
    public data class Reconnecting(val since: Long) : RoomPhase

    /** The host closed the room. */
    public data object ClosedByHost : RoomPhase

    /** Removed by the host; [banned] tells whether it was a ban. */
    public data class Kicked(val banned: Boolean) : RoomPhase

    /** Reconnecting gave up. */
    public data object Lost : RoomPhase

    /** A failed join. */
    public data class Failed(
        val error: JoinError,
        /** Delay before a retry is allowed; 0 = allowed now. */
        val retryAfterMs: Long = 0L,
        /** Time of the failure. */
        val at: Long = 0L,
        /** Retries left; null when not tracked. */
        val attemptsLeft: Int? = null,
    ) : RoomPhase

    /**
     * The room was left; like Failed, this shows no session bar.
     */
    public data object Left : RoomPhase
}
