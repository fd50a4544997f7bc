package app.hop.core.voice

import app.hop.core.crypto.Hkdf

/**
 * The rotating media-key derivation shared by both link directions — a
 * one-way HKDF chain, so a current chain secret exposes no past epoch.
 */
internal object MediaKeys {

    /** A media chain secret and a derived media key are both 32 bytes. */
    const val SECRET_SIZE = 32

    /**
     * The epoch triggers — an hour, or 2³¹ frames.
     */
    const val EPOCH_MS = 3_600_000L

    /**
     * 2³¹ frames, which is half the range of the u32 counter.
     */
    const val FRAMES_PER_EPOCH = 2_147_483_648L

    /** The largest epoch number (u32). */
    const val MAX_EPOCH = 0xFFFFFFFFL

    /**
     * Chaining and keying use different labels, so a media key never equals the next chain secret.
     */
    private val NEXT = "HOP-VOICE-v1 media next".encodeToByteArray()
    private val KEY = "HOP-VOICE-v1 media key".encodeToByteArray()

    /** `media_chain_{i+1} = HKDF-Expand(media_chain_i, "HOP-VOICE-v1 media next", 32)`. */
    fun next(secret: ByteArray): ByteArray = Hkdf.expand(secret, NEXT, SECRET_SIZE)

    /** `media_key_i = HKDF-Expand(media_chain_i, "HOP-VOICE-v1 media key", 32)`. */
    fun aesKey(secret: ByteArray): ByteArray = Hkdf.expand(secret, KEY, SECRET_SIZE)
}
