package app.hop.core.voice

import app.hop.core.crypto.Hkdf
import app.hop.core.model.Sha256
import app.hop.core.protocol.Cbor

/**
 * The VOICE_JOIN record payloads, shared by both sides of the join flow.
 */
internal object JoinWire {

    /**
     * Record type tags of the join flow. The numbering skips 7 and 8, and REFUSE is 9.
     */
    const val JOIN = 1

    const val ACCEPT = 2

    const val PROVE = 3

    const val WELCOME = 4

    const val VOUCH = 5

    const val IDENTIFY = 6

    const val REFUSE = 9

    /** The password authentication tag. */
    const val AUTH_PASSWORD = 1

    /**
     * Tag for a join that carries no password authentication.
     */
    const val AUTH_OPEN = 0

    /** Key length in bytes. */
    const val KEY = 32

    /**
     * Nonce length in bytes.
     */
    const val NONCE = 16

    /** Upper bound on a decoded join-flow body. */
    const val MAX_MESSAGE = 4176

    /**
     * Each label below is distinct, so every hash and HKDF output is bound to its own purpose and
     * direction.
     */
    val CONTEXT = "HOP-VOICE-v2".encodeToByteArray()

    val HOST_SIG = "HOP-VOICE-v2 host".encodeToByteArray()

    val PARTICIPANT_SIG = "HOP-VOICE-v2 participant".encodeToByteArray()

    private val TRANSCRIPT = "HOP-VOICE-v2 transcript".encodeToByteArray()
    /**
     * The key-schedule labels use a different prefix from the signature and transcript labels
     * above.
     */
    private val P2H = "HOP-VOICE-v1 control p2h".encodeToByteArray()
    private val H2P = "HOP-VOICE-v1 control h2p".encodeToByteArray()
    private val SESSION = "HOP-VOICE-v1 session id".encodeToByteArray()
    private val MEDIA_P2H = "HOP-VOICE-v1 media p2h".encodeToByteArray()
    private val MEDIA_H2P = "HOP-VOICE-v1 media h2p".encodeToByteArray()

    /**
     * The fixed scalar-multiply base point — RFC 7748's `u = 9`.
     */
    val BASE: ByteArray = ByteArray(32).also { it[0] = 9 }

    /**
     * Transcript = SHA-256(`HOP-VOICE-v2 transcript` ‖ lv(join) ‖
     * lv(accept) ‖ lv(shareP)).
     */
    fun transcriptHash(join: ByteArray, accept: ByteArray, shareP: ByteArray): ByteArray =
        Sha256.digest(
            TRANSCRIPT +
                CPace.prependLen(join) +
                CPace.prependLen(accept) +
                CPace.prependLen(shareP)
        )

    /** The control and media keys and the session id, from the session PRK. */
    fun keys(th: ByteArray, ikm: ByteArray): LinkKeys {
        // The transcript hash is the extract salt, so the keys depend on the whole exchanged
        // transcript as well as the shared secret.
        val prk = Hkdf.extract(th, ikm)
        val keys = LinkKeys(
            controlP2h = Hkdf.expand(prk, P2H, 32),
            controlH2p = Hkdf.expand(prk, H2P, 32),
            sessionId = Hkdf.expand(prk, SESSION, 16),
            mediaP2h = Hkdf.expand(prk, MEDIA_P2H, 32),
            mediaH2p = Hkdf.expand(prk, MEDIA_H2P, 32)
        )
        // Every output has been expanded from the PRK by now, so wiping it leaves all five values
        // intact.
        prk.fill(0)
        return keys
    }

    /**
     * `ci` = `lv("HOP-VOICE-v2") ‖ lv(hostKey)` — the channel identifier.
     */
    fun ci(hostKey: ByteArray): ByteArray = CPace.lvCat(CONTEXT, hostKey)

    /** A REFUSE body — carries `retry_after` only when it is positive. */
    fun refuse(failure: JoinFailure, retryAfterMs: Long = 0): ByteArray {
        // A zero or negative delay becomes null, so no retry hint is sent.
        val retry = if (retryAfterMs > 0) retryAfterMs else null
        // Key 1 is the record type, key 2 the failure code, and key 3 the optional delay in
        // milliseconds.
        return Cbor.map(
            1 to REFUSE.cbor(),
            2 to failure.wire.cbor(),
            3 to retry?.let { it.cbor() }
        ).encode()
    }

    /** A join-flow body, bounded by [MAX_MESSAGE]. */
    fun decode(bytes: ByteArray, what: String) =
        Fields(decodeMap(bytes, what, MAX_MESSAGE), what)

    /** A message carrying a record of the given type. */
    fun recordMessage(type: Int, record: ByteArray): ByteArray =
        Cbor.map(1 to type.cbor(), 2 to record.cbor()).encode()
}
