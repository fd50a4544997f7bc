/*
 * Hashes bytes with SHA-256 into the 32-byte length PublicProfile requires of avatar hashes.
 */
package app.hop.core.model

import java.security.MessageDigest

object Sha256 {
    fun digest(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)
}
