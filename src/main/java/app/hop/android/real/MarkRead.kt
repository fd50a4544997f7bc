package app.hop.android.real

import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.runtime.MeshRuntime

// Sends a read receipt for the packet to the node with the given hex id, on the
// runtime's engine.
internal suspend fun markReadReceipt(
    runtime: MeshRuntime,
    packetId: PacketId,
    key: String,
) {
    // key must be a hex node id; it is parsed inside the engine call.
    runtime.call { it.sendReadReceipt(packetId, NodeId.fromHex(key)) }
}
