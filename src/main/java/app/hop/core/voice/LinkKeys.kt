package app.hop.core.voice

/** The key schedule of one link. */
internal class LinkKeys(
    val controlP2h: ByteArray,
    val controlH2p: ByteArray,
    val sessionId: ByteArray,
    val mediaP2h: ByteArray,
    val mediaH2p: ByteArray
) {
    /** Overwrite the control and media keys in memory. */
    fun wipe() {
        // The session id is not zeroed; only the four keys are.
        for (key in listOf(controlP2h, controlH2p, mediaP2h, mediaH2p)) {
            key.fill(0)
        }
    }
}
