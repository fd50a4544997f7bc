package app.hop.android.model

/** A composed but not yet sent message. */
data class Draft(
    val text: String,
    val image: ByteArray? = null,
    val replyTo: ChatItem? = null,
    val timer: MessageTimer? = null,
)
