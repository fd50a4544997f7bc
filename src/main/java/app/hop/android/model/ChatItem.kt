package app.hop.android.model

import app.hop.android.i18n.tr
import app.hop.core.crypto.SendFailure
import app.hop.core.model.ChatContentKind
import app.hop.core.model.MessageStatus

/**
 * One message in a conversation.
 */
data class ChatItem(
    /** The part before [ID_SEPARATOR] is the packet id. */
    val id: String,
    /** True for messages we sent. */
    val outgoing: Boolean,
    val text: String,
    val atSec: Long,
    val status: MessageStatus? = null,
    /** When [status] last changed. */
    val statusAtSec: Long? = null,
    val expiresAtSec: Long? = null,
    val hops: Int? = null,
    val kind: ChatContentKind = ChatContentKind.TEXT,
    val image: ByteArray? = null,
    val replyToId: String? = null,
    val replyPreview: String? = null,
    val deleteAtSec: Long? = null,
    val disappearAfterReadSec: Int? = null,
    /** Defaults to whether [image] is set. */
    val hasImage: Boolean = image != null,
    /** Why sending failed, if it did. */
    val failure: SendFailure? = null,
    /** When the sender produced the message; defaults to [atSec]. */
    val sentAtSec: Long = atSec,
) {
    /**
     * With no ID_SEPARATOR in id, substringBefore returns the whole id: "abc~2" gives "abc", and
     * "abc" stays "abc".
     */
    val packetId: String get() = id.substringBefore(ID_SEPARATOR)

    /** When it reached us. */
    val receivedAtSec: Long get() = atSec

    /** The time the bubble shows; MessageTime.shownSec picks it. */
    val shownAtSec: Long get() = MessageTime.shownSec(sentAtSec, atSec)

    /** Whether an incoming message arrived late by the sender's clock. */
    val receivedLate: Boolean get() = !outgoing && MessageTime.late(sentAtSec, atSec)

    val writtenSec: Long get() = MessageTime.writtenSec(sentAtSec, atSec)

    val preview: String
        get() = when {
            // An image without caption gets no trailing separator.
            kind == ChatContentKind.IMAGE && text.isBlank() -> tr("Zdjęcie")
            // A captioned image shows the label with the caption filled into {0}.
            kind == ChatContentKind.IMAGE -> tr("Zdjęcie · {0}", text)
            else -> text
        }

    companion object {
        /**
         * Must not occur in a packet id, since packetId cuts at its first occurrence.
         */
        const val ID_SEPARATOR = '~'
    }
}
