package app.hop.android.update

import java.util.Base64

/**
 * Public keys for verifying update manifests, by key id.
 */
object UpdateKeys {
    /**
     * Maps a key id to its Base64-decoded public key bytes, decoded on first use.
     */
    val PRODUCTION: Map<String, ByteArray> = mapOf("9b3ab24782d63b3e" to Base64.getDecoder().decode("/vH2+3Tc7w403FfuWFfqBKmXHGyI0UGSkndvia+CTmM="))
}
