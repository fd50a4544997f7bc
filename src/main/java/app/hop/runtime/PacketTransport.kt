/*
 * Adapts a packet port to the mesh transport interface. Port events are checked against the
 * running flag and the open-connection set under the lock. Matching callbacks are then invoked
 * outside the lock. The open set is filled by onOpened, emptied by onClosed and stop, and
 * consulted by send.
 */
package app.hop.runtime

import app.hop.core.model.TransportKind
import app.hop.core.protocol.Protocol
import app.hop.mesh.BatteryProfile

/**
 * A [MeshTransport] speaking discrete packets over a [PacketPort] kit. Link ids
 * are `${id}:${connId}` so each concrete transport owns a disjoint id prefix.
 */
class PacketTransport(
    override val id: String,
    override val kind: TransportKind,
    override val metrics: TransportMetrics,
    private val port: PacketPort,
) : MeshTransport {

    private var callbacks: TransportCallbacks? = null

    private val lock = Any()
    // Connection ids open between onOpened and onClosed.
    private val open = HashSet<String>()

    private fun <T> guard(block: () -> T): T = lockGuard(lock, block)

    private fun linkOf(connId: String): String = "$id:$connId"
    /**
     * Example: with id "ble", link "ble:7" maps to connection "7"; a link id without this prefix
     * is returned unchanged.
     */
    private fun connOf(linkId: String): String = linkId.removePrefix("$id:")

    override fun isAvailable(): Boolean = port.isAvailable

    override fun setProfile(profile: BatteryProfile) = port.setProfile(profile)

    override fun start(callbacks: TransportCallbacks) {
        guard {
            this.callbacks = callbacks
            running = true
        }
        port.start(object : PacketEvents {
            override fun onOpened(connId: String) {
                // A repeated onOpened finds the id already in the set and is dropped, so onLinkUp
                // fires once per connection.
                val cb = guard { if (running && open.add(connId)) callbacks else null } ?: return
                cb.onLinkUp(linkOf(connId))
            }

            override fun onPacket(connId: String, packet: ByteArray) {
                val cb = guard { if (running && connId in open) callbacks else null } ?: return
                // Oversized packets tear the connection down; empty ones are ignored.
                if (packet.size > Protocol.MAX_PACKET_SIZE) {
                    port.close(connId)
                    return
                }
                if (packet.isEmpty()) return
                cb.onReceive(linkOf(connId), packet)
            }

            override fun onClosed(connId: String) {
                // Not gated on running: after stop has cleared the set, the remove fails, so
                // stop's own link-down reports are not repeated.
                val cb = guard { if (open.remove(connId)) callbacks else null } ?: return
                cb.onLinkDown(linkOf(connId))
            }

            override fun onWritten(connId: String, token: Long, ok: Boolean) {
                val cb = guard { if (running) callbacks else null } ?: return
                cb.onSendComplete(linkOf(connId), token, ok)
            }
        })
    }

    private var running = false

    override fun stop() {
        val snapshot = guard {
            running = false
            // Callbacks and the connection list are captured and cleared under the lock; link-down
            // reports go out after port.stop, outside the lock.
            callbacks to open.toList().also { open.clear() }
        }
        port.stop()
        for (connId in snapshot.second) snapshot.first?.onLinkDown(linkOf(connId))
    }

    override fun send(linkId: String, sendId: Long, bytes: ByteArray) {
        val connId = connOf(linkId)
        // A send to an unknown or closed connection completes immediately as failed.
        if (guard { connId !in open }) {
            // Read without the lock, and null before start, in which case nothing is reported.
            callbacks?.onSendComplete(linkId, sendId, false)
            return
        }
        port.write(connId, bytes, sendId)
    }

    override fun close(linkId: String) = port.close(connOf(linkId))
}
