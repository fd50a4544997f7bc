/*
 * Encrypts and decrypts byte arrays with AES-GCM under one 256-bit AES key, held in the Android
 * Keystore by default or in any other Keys source. seal fetches the key, creating it on first use,
 * and writes the random IV before the ciphertext. open reads that IV back, checks the blob's shape
 * and maps key and tag failures to VaultKeyLostException or VaultKeyUnreadableException. deleteKey
 * drops the key, so blobs sealed before it can no longer be opened.
 */
package app.hop.android.real

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.UnrecoverableKeyException

class KeystoreVault(private val keys: Keys) {

    constructor(alias: String) : this(AndroidKeys(alias))

    /**
     * Lets a test supply keys; existing returns null when no key is stored.
     */
    interface Keys {
        fun existing(): SecretKey?
        fun create(): SecretKey
        fun delete()
    }

    // Blob layout: [iv length][iv][ciphertext + tag]
    fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val key = keys.existing() ?: keys.create()
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        // The IV comes from the cipher, so its length fits in the one leading byte.
        return byteArrayOf(iv.size.toByte()) + iv + cipher.doFinal(plain)
    }

    fun open(blob: ByteArray): ByteArray {
        // The byte is signed, so a first byte above 127 reads as negative and fails the range
        // check below.
        val ivLen = blob.firstOrNull()?.toInt() ?: throw VaultKeyLostException("empty blob")
        // At least the length byte, the IV and a 16-byte tag: with a 12-byte IV a blob needs 29
        // bytes or more.
        if (ivLen !in 12..16 || blob.size < 1 + ivLen + 16) {
            throw VaultKeyLostException("malformed blob")
        }
        val key = try {
            keys.existing()
        } catch (e: UnrecoverableKeyException) {
            throw VaultKeyUnreadableException("key unreadable", e)
        } ?: throw VaultKeyLostException("no key in this phone's Keystore")

        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The IV is read in place from the blob, starting just after the length byte.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, blob, 1, ivLen))
            return cipher.doFinal(blob, 1 + ivLen, blob.size - (1 + ivLen))
        } catch (e: AEADBadTagException) {
            throw VaultKeyLostException("blob sealed by another key", e)
        } catch (e: GeneralSecurityException) {
            // Other security errors are rethrown unchanged, so callers can tell them apart from a
            // lost key.
            if (e is KeyPermanentlyInvalidatedException) throw VaultKeyLostException("key invalidated", e)
            throw e
        }
    }

    fun deleteKey() {
        // Any failure during deletion is discarded.
        runCatching { keys.delete() }
    }

    private class AndroidKeys(private val alias: String) : Keys {

        /**
         * The AndroidKeyStore must be loaded before use; it takes no input stream, hence null.
         */
        private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        /**
         * The cast gives null for an entry that is not a secret key, the same as a missing alias.
         */
        override fun existing(): SecretKey? = store().getKey(alias, null) as? SecretKey

        // Prefer StrongBox; fall back to a regular Keystore key if that fails.
        override fun create(): SecretKey {
            return try {
                generate(strongBox = true)
            } catch (e: Exception) {
                generate(strongBox = false)
            }
        }

        private fun generate(strongBox: Boolean): SecretKey {
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .apply { if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setIsStrongBoxBacked(true) }
                .build()
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(spec) }.generateKey()
        }

        override fun delete() {
            store().deleteEntry(alias)
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
    }
}
