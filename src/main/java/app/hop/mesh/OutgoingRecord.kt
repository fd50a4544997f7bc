package app.hop.mesh

import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType

/** An outgoing message and its status. */
data class OutgoingRecord(
  val packetId: PacketId,
  val destination: NodeId,
  val type: PacketType,
  val status: MessageStatus,
  val createdAt: Long,
  val expiresAt: Long,
)
