package app.hop.mesh

import app.hop.core.model.Capability
import app.hop.core.model.NodeId
import app.hop.core.model.TransportKind

/** A directly connected peer. */
data class DirectPeer(
    val nodeId: NodeId,
    val displayName: String,          // self-reported
    val links: Set<String>,
    val transports: Set<TransportKind>,
    val capabilities: Set<Capability>,
    val protocolVersion: Int,
    val connectedAt: Long,
    val lastSeen: Long,
)
