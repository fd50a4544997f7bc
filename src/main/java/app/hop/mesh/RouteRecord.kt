package app.hop.mesh

import app.hop.core.model.NodeId

/** Маршрут до [destination] через [via]. */
data class RouteRecord(
    val destination: NodeId,
    val via: NodeId,
    /** Відстань у переходах. */
    val hops: Int,
    val lastSeen: Long,
)
