package app.hop.core.partner

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.Sha256

/**
 * Derives signing keys (Ed25519) from a 32-byte seed via
 * [restoreIdentity][app.hop.core.crypto.CryptoProvider.restoreIdentity].
 */
object PartnerSigningKeys {

    /**
     * The same seed always yields the same keys, because the X25519 seed is a fixed hash of it.
     */
    fun fromSeed(crypto: CryptoProvider, seed: ByteArray): IdentityKeys {
        require(seed.size == 32) { "an Ed25519 seed is 32 bytes" }
        // A restored identity also takes an X25519 seed; partner keys don't
        // use it, so it is derived from the same seed.
        val x25519Seed = Sha256.digest("HOP-PARTNER-UNUSED-X25519".encodeToByteArray() + seed)
        // The label prefix keeps the X25519 seed distinct from the Ed25519 seed.
        return crypto.restoreIdentity(seed, x25519Seed)
    }
}
