package app.hop.runtime

import app.hop.mesh.BatteryProfile

/**
 * Internal byte-stream transport "kit". [StreamTransport] adapts a port to a
 * [MeshTransport], keeping one [app.hop.core.protocol.FrameDecoder] per
 * connection between [StreamEvents.onOpened] and [StreamEvents.onClosed] and
 * pushing the raw bytes read through it.
 *
 * Contract:
 * - [start] begins accepting/connecting and delivers [StreamEvents].
 * - [write] sends bytes tagged with `token`; [StreamEvents.onWritten] reports
 *   ok / not-ok for that token.
 * - [close] ends one connection; [stop] ends them all.
 */
interface StreamPort {
    /** Whether the port is currently operational. */
    val isAvailable: Boolean get() = true

    /** The battery-driven power profile; ports that do not duty-cycle ignore it. */
    fun setProfile(profile: BatteryProfile) {}

    fun start(events: StreamEvents)
    /**
     * StreamTransport passes bytes already framed, one FrameCodec frame per write.
     */
    fun write(connId: String, data: ByteArray, token: Long)
    fun close(connId: String)
    /**
     * StreamTransport reports link-down itself for connections still open when this returns.
     */
    fun stop()
}
