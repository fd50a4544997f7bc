package app.hop.mesh

/** Where the engine sends frames; the outcome of each send comes back through
 * [MeshEngine.onSendComplete]. */
interface LinkSink {
    fun send(linkId: String, sendId: Long, bytes: ByteArray)
    fun close(linkId: String)
}
