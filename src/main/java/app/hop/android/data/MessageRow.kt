/*
 * Holds one chat message with its optional image bytes; MessageMeta has the same fields but swaps
 * the bytes for a hasImage flag.
 */
package app.hop.android.data

/**
 * Every field from readSent on has a default, so a plain text row needs only the first nine
 * values, and kind then becomes TEXT.
 */
data class MessageRow(
    val id: String,
    val peer: String,
    val outgoing: Boolean,
    val text: String,
    val atSec: Long,
    val status: String?,
    val statusAtSec: Long?,
    val expiresAtSec: Long?,
    val hops: Int?,
    val readSent: Boolean = false,
    val kind: String = "TEXT",
    val image: ByteArray? = null,
    val replyToId: String? = null,
    val replyPreview: String? = null,
    val deleteAtSec: Long? = null,
    val disappearAfterReadSec: Int? = null,
    val failure: String? = null,
    val sentAtSec: Long? = null,
)
