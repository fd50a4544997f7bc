/*
 * Holds the id, expiry and sender of an entry that SeenCache evicted or purged.
 */
package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.PacketId

/**
 * A null sender means the id was recorded without one.
 */
data class SeenRecord(
    val packetId: PacketId,
    val expiresAt: Long,
    val sender: NodeId? = null
)
