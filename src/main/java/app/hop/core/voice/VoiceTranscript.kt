package app.hop.core.voice

/** The join vocabulary used over the bootstrap socket. */
object VoiceTranscript {
    fun hash(join: ByteArray, accept: ByteArray, shareP: ByteArray): ByteArray = JoinWire.transcriptHash(join, accept, shareP)

    /** The five link keys in order: control p2h, control h2p, session id, media p2h, media h2p. */
    fun keys(th: ByteArray, ikm: ByteArray): List<ByteArray> {
        val keys = JoinWire.keys(th, ikm)
        // Positional: callers rely on this order, and reordering silently swaps send and receive
        // keys.
        return listOf(keys.controlP2h, keys.controlH2p, keys.sessionId, keys.mediaP2h, keys.mediaH2p)
    }

    fun channel(sendKey: ByteArray, receiveKey: ByteArray): ControlChannel = ControlChannel(sendKey, receiveKey)

    /** What the host signs to accept you. */
    fun hostSigningInput(th: ByteArray): ByteArray = JoinWire.HOST_SIG + th

    fun participantSigningInput(th: ByteArray): ByteArray = JoinWire.PARTICIPANT_SIG + th

    fun cpaceCi(hostKey: ByteArray): ByteArray = JoinWire.ci(hostKey)
}
