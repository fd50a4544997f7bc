package app.hop.core.voice

/** The outcome of [ControlChannel.open]. Closing is a state, not an exception. */
sealed interface ControlResult {
    class Message(val message: ControlMessage) : ControlResult
    /**
     * By the time Failed is returned, the channel's receiving side is already closed.
     */
    class Failed(val problem: VoiceProblem) : ControlResult
}
