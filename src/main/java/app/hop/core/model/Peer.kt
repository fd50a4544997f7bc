package app.hop.core.model

/** A known node and what it shared. */
data class Peer(
    val nodeId: NodeId,
    val displayName: String?,
    val keys: KeyBundle?,
    val lastSeen: Long,
    val transport: TransportKind?,
    val capabilities: Set<Capability>,
    val protocolVersion: Int?,
    val rssi: Int? = null,
)
