package app.hop.runtime

/**
 * Events a [StreamPort] delivers to the [StreamTransport] above it. A stream
 * carries raw bytes, so inbound data may split frames or carry several.
 */
interface StreamEvents {
    /** A connection is open and ready for [StreamPort.write]. */
    fun onOpened(connId: String)
    /** Bytes arrived on `connId` — frames may split or coalesce in this chunk. */
    fun onData(connId: String, data: ByteArray)
    /** The connection closed. */
    fun onClosed(connId: String)
    /** A write completed. */
    fun onWritten(connId: String, token: Long, ok: Boolean)
}
