/*
 * Wraps bytes as a FixedBytes of length 16, printed with hex().
 */
package app.hop.core.partner

import app.hop.core.model.FixedBytes

class PostId(bytes: ByteArray) : FixedBytes(bytes, 16) {
    override fun toString() = "PostId(${hex()})"
}
