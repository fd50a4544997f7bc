package app.hop.core.crypto

import org.bouncycastle.crypto.InvalidCipherTextException

/**
 * The crypto operations hop needs: identity creation, signing and verification, and sealing to and
 * opening from an identity's agreement key.
 */
interface CryptoProvider {
    /** A fresh identity, able to sign and to be sealed to. */
    fun generateIdentity(): IdentityKeys

    /**
     * Recreate an identity from its signing seed and agreement secret.
     */
    fun restoreIdentity(signingSeed: ByteArray, agreementSecret: ByteArray): IdentityKeys

    /** A detached signature over [message]. */
    fun sign(identity: IdentityKeys, message: ByteArray): ByteArray

    /** True iff [signature] is a valid signature of [signingPublicKey] over [message]. */
    fun verify(signingPublicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean

    /**
     * Seal [plaintext] to [recipientAgreementKey], authenticated over [aad] and domain-separated by [info].
     *
     * @throws InvalidCipherTextException if sealing fails.
     */
    @Throws(InvalidCipherTextException::class)
    fun seal(recipientAgreementKey: ByteArray, info: ByteArray, aad: ByteArray, plaintext: ByteArray): SealedBox

    /**
     * Open a [ciphertext] sealed to [identity] via [encapsulatedKey]; null when it does not open.
     */
    fun open(
        identity: IdentityKeys,
        info: ByteArray,
        aad: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray?
}
