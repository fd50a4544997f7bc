package app.hop.mesh

import app.hop.core.model.Capability
import app.hop.core.model.NodeId

/**
 * Snapshot of this node, the nodes it knows and how far the mesh reaches.
 * "Direct" = 1 hop, "via mesh" = the rest.
 */
data class NetworkView(
  val self: NodeId,
  val selfName: String,
  val nodes: List<NetworkNode>,
  val queuedMessages: Int,
) {
  val directCount: Int get() = nodes.count { it.hops == 1 }
  val reachableCount: Int get() = nodes.size
  val viaMeshCount: Int get() = reachableCount - directCount
  /**
   * Zero when no nodes are known, since maxOfOrNull returns null on an empty list.
   */
  val longestRoute: Int get() = nodes.maxOfOrNull { it.hops } ?: 0
  val layers: Map<Int, List<NetworkNode>> get() = nodes.groupBy { it.hops }
  /**
   * Nodes reachable only through multi-hop routes leave this false; at least one direct neighbour
   * is needed.
   */
  val isMeshActive: Boolean get() = directCount > 0

  /** People only: drops nodes with the internet relay capability. */
  val people: List<NetworkNode> get() = nodes.filter { Capability.INTERNET_RELAY !in it.capabilities }
  val peopleDirect: Int get() = people.count { it.hops == 1 }
  val peopleReachable: Int get() = people.size
}
