package app.hop.android.data

/** A message **without** its image bytes; [hasImage] only tells whether one exists. */
data class MessageMeta(
    val id: String,
    val peer: String,
    val outgoing: Boolean,
    val text: String,
    val atSec: Long,
    val status: String?,
    val statusAtSec: Long?,
    val expiresAtSec: Long?,
    val hops: Int?,
    val readSent: Boolean,
    val kind: String,
    val hasImage: Boolean,
    val replyToId: String?,
    val replyPreview: String?,
    val deleteAtSec: Long?,
    val disappearAfterReadSec: Int?,
    val failure: String?,
    val sentAtSec: Long?,
)
