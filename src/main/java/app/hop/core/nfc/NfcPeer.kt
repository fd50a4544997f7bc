package app.hop.core.nfc

import app.hop.core.crypto.InviteToken
import app.hop.core.model.NodeId
import app.hop.core.protocol.ProfileCard

/** An accepted exchange: who the other phone is, and the token offered with them. */
public class NfcPeer internal constructor(
    /** The contact code as received. */
    public val code: String,
    public val card: ProfileCard,
    public val token: InviteToken,
) {
    /**
     * Read from the card each time, so it always matches the card.
     */
    public val node: NodeId get() = card.nodeId
    /**
     * Prints only the short node id, not the code or token.
     */
    override fun toString(): String = "NfcPeer(${card.nodeId.short()})"
}
