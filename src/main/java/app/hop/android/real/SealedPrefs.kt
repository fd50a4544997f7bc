package app.hop.android.real

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/**
 * Remembered setup answers, sealed at rest with a [KeystoreVault] and stored as base64 strings in
 * a plain [Store].
 *
 * Failure handling: when the vault reports its key lost, or the stored text is not valid base64,
 * the value can never be read again, so it is dropped and reported as absent. Any other failure
 * leaves the stored value untouched and is reported as [Read.Unavailable].
 */
class SealedPrefs(private val store: Store, private val vault: KeystoreVault) {

    /** Plaintext key-value medium. */
    interface Store {
        fun get(key: String): String?
        fun put(key: String, value: String?): Boolean
        fun clear()
    }

    companion object {
        private const val FILE = "hop_sealed"
        /**
         * The lock lives in the companion, so read, write and clear run one at a time across every
         * instance, whatever their store.
         */
        private val LOCK = Any()

        /**
         * Every instance made by android() shares this one vault, which is created on first use.
         */
        private val androidVault: KeystoreVault by lazy { KeystoreVault("hop_prefs_wrap_v1") }

        /** The real instance, backed by SharedPreferences. */
        fun android(context: Context): SealedPrefs {
            // The application context is used so the store does not keep the passed context.
            val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            return SealedPrefs(object : Store {
                override fun get(key: String) = sp.getString(key, null)
                override fun put(key: String, value: String?): Boolean {
                    val editor = sp.edit()
                    if (value == null) editor.remove(key) else editor.putString(key, value)
                    // commit writes synchronously and reports success, and write returns that
                    // result.
                    return editor.commit()
                }
                // A failed clear is not reported.
                override fun clear() { sp.edit().clear().commit() }
            }, androidVault)
        }
    }

    /** Two states, kept distinct because they demand different handling:
     *  - [Value]`(text)` — `text` is the answer, or `null` for "never written" / "dropped as unreadable".
     *  - [Unavailable] — ciphertext was present but could not be opened for another reason. The stored
     *    value is untouched, so the caller must not treat it as absent. */
    sealed interface Read {
        data class Value(val text: String?) : Read
        data object Unavailable : Read
    }

    /** The value decrypted, or a distinguished result. `Value(null)` means nothing is stored, or the
     *  stored value was unreadable for good and has been dropped. [Read.Unavailable] means stored
     *  ciphertext exists but could not be opened; it is left unmodified (see [Read]). */
    fun read(key: String): Read = synchronized(LOCK) {
        val stored = store.get(key) ?: return Read.Value(null) // absent or already dropped
        // The specific catches must stay above the catch-all. Otherwise a lost key or bad base64
        // would be kept as Unavailable instead of dropped.
        return try {
            Read.Value(String(vault.open(Base64.getDecoder().decode(stored)), Charsets.UTF_8))
        } catch (_: VaultKeyLostException) {
            // The vault key is gone, so the ciphertext can never be opened again: drop it.
            store.put(key, null)
            // Value(null) is returned even if the removal failed. A later read then meets the same
            // ciphertext and tries to drop it again.
            Read.Value(null)
        } catch (_: IllegalArgumentException) {
            // base64 corruption of our own on-device store: permanently unreadable → drop.
            store.put(key, null)
            Read.Value(null)
        } catch (_: Exception) {
            // Keep the ciphertext; report "unavailable" instead of treating it as absent.
            Read.Unavailable
        }
    }

    /** Seals and stores [text], or removes the key when [text] is null. Returns false if sealing
     *  failed, otherwise whether the store accepted the write. */
    fun write(key: String, text: String?): Boolean = synchronized(LOCK) {
        // Removal never touches the vault, so it works even when the key is lost.
        if (text == null) return store.put(key, null)
        // When sealing fails, the previously stored value stays in place.
        val sealed = runCatching { vault.seal(text.toByteArray(Charsets.UTF_8)) }.getOrNull()
            ?: return false
        return store.put(key, Base64.getEncoder().encodeToString(sealed))
    }

    /** Drop every sealed value. */
    fun clear() = synchronized(LOCK) { store.clear() }
}
