package app.hop.core.voice

/**
 * The two media seals of one link — one chain per direction, so the two
 * directions are independently keyed and their sequence numbers independent.
 */
internal class MediaLink(sendSecret: ByteArray, receiveSecret: ByteArray) {

    /**
     * Keyed only from sendSecret. The two chains never share state.
     */
    val sender = MediaSender(sendSecret)

    /**
     * Keyed only from receiveSecret.
     */
    val receiver = MediaReceiver(receiveSecret)

    /** Burn the keys of both directions. */
    fun destroy() {
        sender.destroy()
        receiver.destroy()
    }
}
