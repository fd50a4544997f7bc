package app.hop.core.voice

import app.hop.core.protocol.ProfileCard

/**
 * What both ends of a joined channel hold afterwards: the control channel and
 * the media link, plus the per-channel session id and the peer's published
 * identity, if any.
 */
class VoiceSession internal constructor(
    val channel: ControlChannel,
    internal val media: MediaLink,
    peerKey: ByteArray,
    /** The peer's published identity, or null. */
    val peerCard: ProfileCard?,
    sessionId: ByteArray,
    val passwordProtected: Boolean,
) {
    /**
     * Copied in and out, so neither the constructor's arrays nor returned arrays can alter the
     * stored values.
     */
    private val pk = peerKey.copyOf()
    private val sid = sessionId.copyOf()
    val peerKey: ByteArray get() = pk.copyOf()
    val sessionId: ByteArray get() = sid.copyOf()

    fun close() {
        channel.close()
        media.destroy()
    }
}
