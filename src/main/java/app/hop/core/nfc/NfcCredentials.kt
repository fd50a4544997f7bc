package app.hop.core.nfc

import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.InviteToken
import app.hop.core.model.NodeId
import app.hop.core.protocol.ProfileCard

/**
 * Everything the NFC transport needs, built from the user's own profile and a
 * minted invite. The transport asks it to sign a byte string and gets a
 * signature back, nothing more.
 */
public class NfcCredentials internal constructor(
    /** The encoded HOP1 contact code this card serves. */
    public val code: String,
    public val node: NodeId,
    /** Signs a byte string with the identity key. */
    private val signer: (ByteArray) -> ByteArray,
) {
    /** The bytes of [code]. */
    internal val codeBytes: ByteArray = code.encodeToByteArray()

    /**
     * The signer sees exactly the signing input bytes, with nothing added.
     */
    internal fun sign(input: NfcSigningInput): ByteArray = signer(input.bytes)

    /**
     * Shows only the short node id, keeping the code and signer out of logs.
     */
    override fun toString(): String = "NfcCredentials(${node.short()})"

    public companion object {
        /**
         * Build credentials from the identity's own [card] and an invite
         * [token]; the encoded code must fit the NFC limit.
         */
        public fun create(
            crypto: CryptoProvider,
            identity: IdentityKeys,
            card: ProfileCard,
            token: InviteToken,
        ): NfcCredentials {
            // Peers verify signatures against the card's signing key, so a card for another
            // identity would never verify.
            require(card.signingKey.contentEquals(identity.keyBundle.signingKey)) { "card is not for this identity" }
            val code = ContactCode.encode(card, token)
            // Checked here because parseOffer and parseAnswer refuse codes longer than MAX_CODE.
            require(code.length <= NfcMessages.MAX_CODE) { "contact code too long for NFC" }
            return NfcCredentials(code, identity.nodeId) { crypto.sign(identity, it) }
        }
    }
}
