package app.hop.core.crypto

import app.hop.core.model.KeyBundle
import app.hop.core.model.NodeId

/**
 * A node's private key material as it moves through the core while in memory;
 * [wipe] zeroes it.
 *
 * @param signingSeed 32-byte Ed25519 seed.
 * @param agreementSecret 32-byte X25519 secret.
 */
class IdentityKeys(signingSeed: ByteArray, val keyBundle: KeyBundle, agreementSecret: ByteArray) {
    /**
     * Defensive copies: the caller's arrays are not kept, and wipe zeroes only these.
     */
    private val seed: ByteArray = signingSeed.copyOf()
    private val agreement: ByteArray = agreementSecret.copyOf()

    init {
        require(seed.size == 32 && agreement.size == 32) { "secret keys must be 32 bytes" }
    }

    /**
     * Each call returns a fresh copy, so a caller cannot change the stored secret.
     */
    fun signingSeed(): ByteArray = seed.copyOf()

    fun agreementSecret(): ByteArray = agreement.copyOf()

    val nodeId: NodeId get() = keyBundle.nodeId

    fun wipe() {
        seed.fill(0)
        agreement.fill(0)
    }

    override fun toString(): String = "IdentityKeys(${nodeId.short()})"
}
