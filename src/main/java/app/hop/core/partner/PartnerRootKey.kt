package app.hop.core.partner

import app.hop.core.model.FixedBytes
import app.hop.core.model.hexToBytes
import app.hop.core.model.toHex

/**
 * A trusted root's 32-byte Ed25519 public key.
 */
class PartnerRootKey(bytes: ByteArray) : FixedBytes(bytes, 32) {

    /** Pin of the key: first 8 bytes of SHA-256 over the raw public key. */
    val keyId: ByteArray get() = PartnerRoots.keyId(toByteArray())

    /**
     * Prints the 8-byte pin in hex rather than the full key.
     */
    override fun toString(): String = "PartnerRootKey(${keyId.toHex()})"

    companion object {
        /**
         * 64 hex digits give the 32 bytes that the key holds.
         */
        fun fromHex(hex: String): PartnerRootKey = PartnerRootKey(hex.hexToBytes())
    }
}
