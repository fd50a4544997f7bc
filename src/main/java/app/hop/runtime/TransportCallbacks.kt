package app.hop.runtime

/**
 * Events a transport delivers to the layer above it. Link ids are namespaced
 * per transport (`${id}:${connId}`).
 */
interface TransportCallbacks {
    fun onLinkUp(linkId: String)
    /** Link-up with an address group; by default the group is ignored. */
    fun onLinkUp(linkId: String, addressGroup: String?) = onLinkUp(linkId)
    /**
     * StreamTransport calls this once per decoded frame, PacketTransport once per non-empty
     * packet.
     */
    fun onReceive(linkId: String, bytes: ByteArray)
    fun onSendComplete(linkId: String, sendId: Long, success: Boolean)
    fun onLinkDown(linkId: String)

    /**
     * Inbound backpressure gate, called after each received frame before the
     * next one is delivered. Returns false when the wait was cancelled — the
     * caller must tear its link down. By default every frame is admitted.
     */
    fun awaitCapacity(linkId: String): Boolean = true
}
