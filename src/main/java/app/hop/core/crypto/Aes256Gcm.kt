/*
 * Wraps AES-256 in GCM mode with a 12-byte nonce and 16-byte tag, sealing into and opening from
 * caller-supplied buffers. The class keeps its own copy of the 32-byte key and builds a fresh
 * Cipher on every call through cipher(), so no cipher state carries between calls. Sealed output
 * is the ciphertext followed by the tag. The extension functions allocate exact-size arrays around
 * the offset-based methods.
 */
package app.hop.core.crypto

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal const val AES_GCM_NONCE_SIZE = 12
internal const val AES_GCM_TAG_SIZE = 16
internal const val AES_GCM_MAX_INPUT = 1024 * 1024

internal class Aes256Gcm(key: ByteArray) {
  /**
   * Copied so later changes to the caller's array cannot alter this key, and so destroy() clears
   * only this copy.
   */
  private val keyBytes = key.copyOf()

  private val spec: SecretKeySpec

  /**
   * Volatile so a destroy() on one thread is seen by seal and open running on others.
   */
  @Volatile
  private var destroyed = false

  init {
    require(keyBytes.size == 32) { "AES-256 key must be 32 bytes" }
    spec = SecretKeySpec(keyBytes, "AES")
  }

  fun seal(
    nonce: ByteArray,
    aad: ByteArray,
    aadOffset: Int,
    aadLength: Int,
    input: ByteArray,
    inputOffset: Int,
    inputLength: Int,
    output: ByteArray,
    outputOffset: Int,
  ) {
    check(!destroyed) { "AES-GCM key destroyed" }
    require(nonce.size == AES_GCM_NONCE_SIZE) { "nonce must be 12 bytes" }
    // The output needs inputLength plus 16 bytes from outputOffset: 100 plaintext bytes take 116,
    // with the tag last.
    require(outputOffset >= 0 && outputOffset + inputLength + AES_GCM_TAG_SIZE <= output.size) {
      "output too small"
    }
    cipher(Cipher.ENCRYPT_MODE, nonce, aad, aadOffset, aadLength)
      .doFinal(input, inputOffset, inputLength, output, outputOffset)
  }

  fun open(
    nonce: ByteArray,
    aad: ByteArray,
    aadOffset: Int,
    aadLength: Int,
    input: ByteArray,
    inputOffset: Int,
    inputLength: Int,
    output: ByteArray,
    outputOffset: Int,
  ): Boolean {
    // Unlike seal, a destroyed key or a bad size gives false instead of an exception; input under
    // 16 bytes cannot even hold the tag.
    if (
      destroyed ||
        nonce.size != AES_GCM_NONCE_SIZE ||
        inputLength < AES_GCM_TAG_SIZE
    ) {
      return false
    }
    val outputLength = inputLength - AES_GCM_TAG_SIZE
    require(outputOffset >= 0 && outputOffset + outputLength <= output.size) { "output too small" }
    return try {
      cipher(Cipher.DECRYPT_MODE, nonce, aad, aadOffset, aadLength)
        .doFinal(input, inputOffset, inputLength, output, outputOffset)
      true
    } catch (e: GeneralSecurityException) {
      // Never leave partially decrypted data behind on authentication failure.
      output.fill(0, outputOffset, outputOffset + outputLength)
      false
    }
  }

  fun destroy() {
    destroyed = true
    keyBytes.fill(0)
  }

  private fun cipher(
    mode: Int,
    nonce: ByteArray,
    aad: ByteArray,
    aadOffset: Int,
    aadLength: Int,
  ): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
    // The tag length is given in bits, so 16 bytes becomes 128.
    init(mode, spec, GCMParameterSpec(AES_GCM_TAG_SIZE * 8, nonce))
    if (aadLength > 0) updateAAD(aad, aadOffset, aadLength)
  }
}

internal fun Aes256Gcm.seal(nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
  val sealed = ByteArray(plaintext.size + AES_GCM_TAG_SIZE)
  seal(nonce, aad, 0, aad.size, plaintext, 0, plaintext.size, sealed, 0)
  return sealed
}

internal fun Aes256Gcm.open(
  nonce: ByteArray,
  aad: ByteArray,
  sealed: ByteArray,
): ByteArray? {
  // Checked here too because a sealed array under 16 bytes would make the next allocation size
  // negative.
  if (sealed.size < AES_GCM_TAG_SIZE || nonce.size != AES_GCM_NONCE_SIZE) return null
  val plaintext = ByteArray(sealed.size - AES_GCM_TAG_SIZE)
  // takeIf yields null when open reports failure, by which point the buffer has already been
  // zeroed.
  return plaintext.takeIf {
    open(nonce, aad, 0, aad.size, sealed, 0, sealed.size, plaintext, 0)
  }
}
