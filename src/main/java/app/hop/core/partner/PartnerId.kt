/*
 * Wraps a partner id as FixedBytes with length 16, printing it as hex and building it from hex
 * text.
 */
package app.hop.core.partner

import app.hop.core.model.FixedBytes
import app.hop.core.model.hexToBytes

/** Opaque 16-byte partner id. */
public class PartnerId(bytes: ByteArray) : FixedBytes(bytes, 16) {
    override fun toString(): String = "PartnerId(${hex()})"

    public companion object {
        public fun fromHex(hex: String): PartnerId = PartnerId(hex.hexToBytes())
    }
}
