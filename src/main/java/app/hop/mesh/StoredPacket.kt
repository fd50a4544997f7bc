package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.protocol.Packet

/** A packet held in the store, with the nodes it has been forwarded to. */
data class StoredPacket(
    val packet: Packet,
    val receivedAt: Long,
    val own: Boolean,
    val forwardedTo: Set<NodeId>,
    /** Where the packet came from, or null if unknown. */
    val source: String? = null
) {
    /**
     * Computed from the packet on each read, so equals and copy never see it as a field.
     */
    val key: PacketKey get() = packet.key
}
