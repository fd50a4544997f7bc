package app.hop.runtime

import app.hop.core.model.TransportKind
import app.hop.core.protocol.FrameCodec
import app.hop.core.protocol.FrameDecoder
import app.hop.mesh.BatteryProfile

/**
 * A byte-stream transport ([StreamPort]) as a [MeshTransport]: outbound
 * payloads are encoded with [FrameCodec], and inbound bytes are pushed through
 * one [FrameDecoder] per connection.
 *
 * Link ids are `${id}:${connId}`; each concrete transport owns a disjoint id
 * prefix, so suffixes never collide across live links.
 */
class StreamTransport(
    override val id: String,
    override val kind: TransportKind,
    override val metrics: TransportMetrics,
    private val port: StreamPort,
) : MeshTransport {

    private var callbacks: TransportCallbacks? = null
    private val lock = Any()
    // Per-connection frame decoders, live between onOpened and onClosed. Mutated under [lock].
    private val decoders = HashMap<String, FrameDecoder>()

    private fun <T> synchronizedCompat(block: () -> T): T = lockGuard(lock, block)

    private fun linkOf(connId: String): String = "$id:$connId"
    private fun connOf(linkId: String): String = linkId.removePrefix("$id:")

    override fun isAvailable(): Boolean = port.isAvailable

    override fun setProfile(profile: BatteryProfile) = port.setProfile(profile)

    override fun start(callbacks: TransportCallbacks) {
        this.callbacks = callbacks
        port.start(object : StreamEvents {
            override fun onOpened(connId: String) {
                // A repeated onOpened replaces the decoder, dropping any partial frame bytes, and
                // reports the link up again.
                synchronizedCompat { decoders[connId] = FrameDecoder() }
                callbacks.onLinkUp(linkOf(connId))
            }

            override fun onData(connId: String, data: ByteArray) {
                val decoder = synchronizedCompat { decoders[connId] } ?: return
                val frames = try {
                    // Feeding under the lock keeps concurrent chunks from interleaving in one
                    // decoder's state.
                    synchronizedCompat { decoder.feed(data) }
                } catch (_: Exception) {
                    // Malformed stream bytes: drop this connection.
                    port.close(connId)
                    return
                }
                for (frame in frames) {
                    callbacks.onReceive(linkOf(connId), frame)
                    // May wait here for capacity; on cancellation the frames left in this chunk
                    // are dropped.
                    if (!callbacks.awaitCapacity(linkOf(connId))) {
                        port.close(connId) // the wait was cancelled — tear the link down
                        return
                    }
                }
            }

            override fun onClosed(connId: String) {
                // Only the call that removes the decoder reports the link down, so repeats and
                // closes after stop report nothing.
                if (synchronizedCompat { decoders.remove(connId) } != null) {
                    callbacks.onLinkDown(linkOf(connId))
                }
            }

            override fun onWritten(connId: String, token: Long, ok: Boolean) =
                callbacks.onSendComplete(linkOf(connId), token, ok)
        })
    }

    override fun stop() {
        port.stop()
        // Runs after port.stop, so links already reported through onClosed are not reported again.
        for (connId in synchronizedCompat { val ids = decoders.keys.toList(); decoders.clear(); ids }) {
            callbacks?.onLinkDown(linkOf(connId))
        }
    }

    override fun send(linkId: String, sendId: Long, bytes: ByteArray) {
        val connId = connOf(linkId)
        // A send to an unknown or closed connection fails immediately.
        if (synchronizedCompat { connId !in decoders }) {
            callbacks?.onSendComplete(linkId, sendId, false)
            return
        }
        port.write(connId, FrameCodec.encode(bytes), sendId)
    }

    override fun close(linkId: String) = port.close(connOf(linkId))
}
