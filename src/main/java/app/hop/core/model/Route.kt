package app.hop.core.model

/** A known route toward a destination: who to hand a packet to, and how far. */
data class Route(
    val destination: NodeId,
    /** The neighbor to forward through (the next hop), or null for a directly-connected peer. */
    val via: NodeId?,
    val hopCount: Int,
    /** Timestamp of the last update. */
    val lastSeen: Long,
    val transport: TransportKind?,
) {
    /**
     * Directness depends only on the next hop being absent. hopCount is not checked.
     */
    val direct: Boolean get() = via == null
}
