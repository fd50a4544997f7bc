/*
 * Holds fixed UTF-8 labels that keep message and file contexts distinct.
 */
package app.hop.core.crypto

object HpkeInfo {
    val MESSAGE: ByteArray = "HOP-MSG-v1".encodeToByteArray()
    val FILE: ByteArray = "HOP-FILE-v1".encodeToByteArray()
}
