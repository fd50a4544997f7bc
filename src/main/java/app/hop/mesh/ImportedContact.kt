package app.hop.mesh

import app.hop.core.crypto.ContactCode
import app.hop.core.model.PacketId
import app.hop.core.protocol.ProfileCard

/**
 * The outcome of importing a contact code. [verifyId] is the id of the verification packet
 * sent for it, if one was sent.
 */
data class ImportedContact(val result: ContactCode.Result, val verifyId: PacketId? = null) {
    /**
     * Null for any result other than Ok, so a failed import has no card.
     */
    val card: ProfileCard? get() = (result as? ContactCode.Result.Ok)?.card
    /**
     * True exactly when a verification packet id was recorded.
     */
    val verifySent: Boolean get() = verifyId != null
}
