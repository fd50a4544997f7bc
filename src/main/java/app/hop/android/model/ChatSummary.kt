package app.hop.android.model

/** One conversation row in the inbox. */
data class ChatSummary(
    val contact: ContactUi,
    val last: ChatItem,
    val unread: Int,
)
