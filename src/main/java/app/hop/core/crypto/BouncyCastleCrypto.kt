/*
 * Implements CryptoProvider with Bouncy Castle, using Ed25519 for signatures and X25519-based HPKE
 * for public-key encryption. An identity is two 32-byte secrets, from which restoreIdentity
 * derives the public KeyBundle. sign and open reparse those secrets through keys(), which caches
 * the parsed parameters per identity in a weak, synchronized map. seal and open form a single-shot
 * HPKE exchange: seal returns the encapsulated key with the ciphertext, and open needs both plus
 * the same info and aad. Verification and opening report bad input as false or null rather than
 * throwing.
 */
package app.hop.core.crypto

import app.hop.core.model.KeyBundle
import java.security.SecureRandom
import java.util.Collections
import java.util.WeakHashMap
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class BouncyCastleCrypto(private val random: SecureRandom = SecureRandom()) : CryptoProvider {
  // Parsed key parameters per identity, dropped once the identity is no longer referenced.
  private val keyCache =
    Collections.synchronizedMap(WeakHashMap<IdentityKeys, Keys>())

  override fun generateIdentity(): IdentityKeys {
    // The Ed25519 private key is just a random 32-byte seed, while the X25519 secret is the
    // encoding of a freshly generated private key.
    val signingSeed = ByteArray(32).also(random::nextBytes)
    val agreementSecret =
      X25519PrivateKeyParameters(random).encoded
    return restoreIdentity(signingSeed, agreementSecret)
  }

  override fun restoreIdentity(
    signingSeed: ByteArray,
    agreementSecret: ByteArray,
  ): IdentityKeys {
    require(signingSeed.size == 32 && agreementSecret.size == 32) {
      "secret keys must be 32 bytes"
    }
    val signingPrivate = Ed25519PrivateKeyParameters(signingSeed, 0)
    val signingPublic = signingPrivate.generatePublicKey().encoded
    val agreementPrivate = X25519PrivateKeyParameters(agreementSecret, 0)
    val agreementPublic = agreementPrivate.generatePublicKey().encoded
    // Only the public halves are derived here; the secrets go into IdentityKeys next to the
    // KeyBundle built from them.
    return IdentityKeys(
      signingSeed = signingSeed,
      keyBundle = KeyBundle(signingPublic, agreementPublic),
      agreementSecret = agreementSecret,
    )
  }

  override fun sign(identity: IdentityKeys, message: ByteArray): ByteArray {
    val signer = Ed25519Signer()
    signer.init(true, keys(identity).signing)
    signer.update(message, 0, message.size)
    return signer.generateSignature()
  }

  override fun verify(
    signingPublicKey: ByteArray,
    message: ByteArray,
    signature: ByteArray,
  ): Boolean {
    // Ed25519 keys are 32 bytes and signatures 64, so other sizes fail before the library is
    // called, and malformed input that throws also yields false.
    if (signingPublicKey.size != 32 || signature.size != 64) return false
    return try {
      val verifier = Ed25519Signer()
      verifier.init(false, Ed25519PublicKeyParameters(signingPublicKey, 0))
      verifier.update(message, 0, message.size)
      verifier.verifySignature(signature)
    } catch (e: RuntimeException) {
      false
    }
  }

  override fun seal(
    recipientAgreementKey: ByteArray,
    info: ByteArray,
    aad: ByteArray,
    plaintext: ByteArray,
  ): SealedBox {
    require(recipientAgreementKey.size == 32) { "X25519 public key must be 32 bytes" }
    val hpke = hpke()
    val recipient = X25519PublicKeyParameters(recipientAgreementKey, 0)
    // Base-mode sender setup draws a new ephemeral key pair, so sealing the same plaintext twice
    // gives different encapsulated keys and ciphertexts.
    val context = hpke.setupBaseS(recipient, info)
    val ciphertext = context.seal(aad, plaintext)
    return SealedBox(context.encapsulation, ciphertext)
  }

  internal fun sealWithEphemeral(
    recipientAgreementKey: ByteArray,
    info: ByteArray,
    aad: ByteArray,
    plaintext: ByteArray,
    ephemeralSecret: ByteArray,
  ): SealedBox {
    val hpke = hpke()
    val sender = X25519PrivateKeyParameters(ephemeralSecret, 0)
    val recipient = X25519PublicKeyParameters(recipientAgreementKey, 0)
    // The caller's secret replaces the random ephemeral key, so the encapsulated key is that
    // secret's X25519 public key and equal inputs give equal output.
    val ephemeral = AsymmetricCipherKeyPair(sender.generatePublicKey(), sender)
    val context = hpke.setupBaseS(recipient, info, ephemeral)
    val encapsulated = context.encapsulation
    return SealedBox(encapsulated, context.seal(aad, plaintext))
  }

  override fun open(
    identity: IdentityKeys,
    info: ByteArray,
    aad: ByteArray,
    encapsulatedKey: ByteArray,
    ciphertext: ByteArray,
  ): ByteArray? {
    // 32 bytes is an X25519 encapsulated key and 16 the Poly1305 tag, so shorter input cannot
    // authenticate; any failure in setup or decryption, including a wrong key or altered aad,
    // gives null.
    if (encapsulatedKey.size != 32 || ciphertext.size < 16) return null
    return try {
      hpke()
        .setupBaseR(encapsulatedKey, keys(identity).agreement, info)
        .open(aad, ciphertext)
    } catch (e: Exception) {
      null
    }
  }

  /**
   * getOrPut parses both secrets on the first use of an identity and reuses them afterwards; the
   * agreement secret is paired with its derived public key because receiver setup takes a key
   * pair.
   */
  private fun keys(identity: IdentityKeys): Keys = keyCache.getOrPut(identity) {
    val signing = Ed25519PrivateKeyParameters(identity.signingSeed(), 0)
    signing.generatePublicKey()
    val private = X25519PrivateKeyParameters(identity.agreementSecret(), 0)
    val agreement = AsymmetricCipherKeyPair(private.generatePublicKey(), private)
    Keys(signing = signing, agreement = agreement)
  }

  // Base mode, DHKEM(X25519, HKDF-SHA256), HKDF-SHA256, ChaCha20-Poly1305.
  private fun hpke() = HPKE(
    HPKE.mode_base,
    HPKE.kem_X25519_SHA256,
    HPKE.kdf_HKDF_SHA256,
    HPKE.aead_CHACHA20_POLY1305,
  )

  /**
   * Parsed forms of one identity's secrets, held only through the cache.
   */
  private class Keys(
    val signing: Ed25519PrivateKeyParameters,
    val agreement: AsymmetricCipherKeyPair,
  )
}
