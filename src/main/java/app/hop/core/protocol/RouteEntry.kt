package app.hop.core.protocol

import app.hop.core.model.NodeId

/** One entry of a route table: a node, its hop count and the age of the route in seconds. */
data class RouteEntry(
    val nodeId: NodeId,
    val hops: Int,
    val ageSec: Int,
)
