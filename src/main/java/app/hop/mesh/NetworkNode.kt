package app.hop.mesh

import app.hop.core.model.Capability
import app.hop.core.model.NodeId

/** One known node in the mesh neighbourhood. */
data class NetworkNode(
  val nodeId: NodeId,
  val displayName: String?,
  /** 1 = direct, >1 = multi-hop. */
  val hops: Int,
  val via: NodeId?,
  val lastSeen: Long,
  val capabilities: Set<Capability> = emptySet(),
  val viaInternet: Boolean = false,
  /** Freeform status line of the node. */
  val status: String? = null,
  val hidden: Boolean = false,
)
