/*
 * Keeps one device identity in private shared preferences as a Base64 string of a vault-sealed
 * 64-byte buffer: signing seed followed by agreement secret. create generates and seals the keys,
 * load unseals and splits them, and loadOrCreate falls back to create when nothing is stored.
 * discard clears the preferences and deletes the vault key.
 */
package app.hop.android.real

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys

/** Persists the device identity in [KeystoreVault]-wrapped form. */
object IdentityStore {

    private const val PREFS = "hop_identity"
    private const val KEY_BLOB = "blob"
    private val vault = KeystoreVault("hop_identity_wrap_v1")

    /** Returns the stored identity, or null if none is stored. */
    fun load(context: Context, crypto: CryptoProvider): IdentityKeys? {
        val encoded = prefs(context).getString(KEY_BLOB, null) ?: return null
        val blob = try {
            Base64.decode(encoded, Base64.NO_WRAP)
        } catch (t: Throwable) {
            // Undecodable Base64 is reported as a lost vault key rather than as a generic error.
            throw VaultKeyLostException("identity blob unreadable", t)
        }
        val plain = vault.open(blob)
        try {
            // Bytes 0–31 become the signing seed and bytes 32–63 the agreement secret, matching
            // the order in which create concatenates them.
            if (plain.size != 64) {
                throw VaultKeyLostException("identity blob has ${plain.size} bytes")
            }
            return crypto.restoreIdentity(
                plain.copyOfRange(0, 32),
                plain.copyOfRange(32, 64),
            )
        } finally {
            // Wipes the unsealed key bytes even when the size check or the restore throws.
            plain.fill(0)
        }
    }

    fun loadOrCreate(context: Context, crypto: CryptoProvider): IdentityKeys =
        load(context, crypto) ?: create(context, crypto)

    fun create(context: Context, crypto: CryptoProvider): IdentityKeys {
        val identity = crypto.generateIdentity()
        val plain = identity.signingSeed() + identity.agreementSecret()
        try {
            // commit(): the key is written synchronously before it is returned.
            prefs(context).edit()
                .putString(KEY_BLOB, Base64.encodeToString(vault.seal(plain), Base64.NO_WRAP))
                .commit()
        } finally {
            plain.fill(0)
        }
        return identity
    }

    fun discard(context: Context) {
        prefs(context).edit().clear().commit()
        // Once the preferences are cleared, load returns null, so loadOrCreate will make a new
        // identity.
        vault.deleteKey()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
