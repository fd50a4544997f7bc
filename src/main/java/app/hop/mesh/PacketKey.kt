package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.protocol.Packet

/** A packet's identity: its id together with its sender. */
data class PacketKey(val id: PacketId, val sender: NodeId) {
  /**
   * Prints both parts, because the id alone does not identify a packet.
   */
  override fun toString(): String = "$id/${sender.short()}"
}

val Packet.key: PacketKey get() = PacketKey(packetId, senderId)
