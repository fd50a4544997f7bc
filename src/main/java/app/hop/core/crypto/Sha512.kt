package app.hop.core.crypto

import java.security.MessageDigest

/** SHA-512. */
object Sha512 { fun digest(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(input) }
