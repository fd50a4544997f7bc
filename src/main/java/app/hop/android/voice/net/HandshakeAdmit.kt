package app.hop.android.voice.net

import app.hop.core.voice.JoinFailure

/** Bound reference to [VoiceHost.admit] as a `(ByteArray) -> JoinFailure?` function. */
internal class HandshakeAdmit(private val receiver: VoiceHost) : (ByteArray) -> JoinFailure? {
    /**
     * Keeps the host reachable for as long as this function is held.
     */
    override fun invoke(helloPayload: ByteArray): JoinFailure? = receiver.admit(helloPayload)
}
