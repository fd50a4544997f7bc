package app.hop.core.model

/** A chat message. */
data class ChatMessage(
    val id: PacketId,
    val chatId: NodeId,
    val senderId: NodeId,
    val recipientId: NodeId,
    val createdAt: Long,
    val receivedAt: Long?,
    val status: MessageStatus,
    val kind: ChatContentKind,
    val text: String?,
    val location: GeoPoint?,
    val hopCount: Int?,
    val expiresAt: Long,
)
