package app.hop.runtime

/**
 * Callbacks a [PacketPort] delivers to.
 */
interface PacketEvents {
    /**
     * The connId given here keys the later callbacks for that connection.
     */
    fun onOpened(connId: String)

    fun onPacket(
        connId: String,
        packet: ByteArray,
    )

    /** Reports the outcome of a write made with [token]. */
    fun onWritten(
        connId: String,
        token: Long,
        ok: Boolean,
    )

    fun onClosed(connId: String)
}
