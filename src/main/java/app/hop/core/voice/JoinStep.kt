package app.hop.core.voice

/**
 * What the room joiner wants done next.
 *
 * It never does any I/O: the caller sends [bytes] to the host.
 */
sealed interface JoinStep {
    /** Send [bytes] to the host and wait for the reply. */
    class Send(
        val bytes: ByteArray,
    ) : JoinStep

    /** In the room. A final [bytes] may still need sending. */
    class Established(
        val session: VoiceSession,
        val bytes: ByteArray?,
    ) : JoinStep

    /**
     * Did not get in — terminal.
     *
     * [bytes], if any, are sent one last time, best-effort. [retryAfterMs] says
     * how long to wait before trying again.
     */
    class Failed(
        val failure: JoinFailure,
        val bytes: ByteArray?,
        val retryAfterMs: Long = 0,
    ) : JoinStep
}
