package app.hop.core.voice

import app.hop.core.crypto.Elligator2
import app.hop.core.crypto.Sha512
import app.hop.core.crypto.X25519
import app.hop.core.model.RandomSource

/**
 * CPace over Curve25519 with SHA-512.
 *
 * prepend_len emits 7-bit groups with the least significant group first.
 */
internal object CPace {
    /** Domain separation identifier. */
    val DSI: ByteArray = "CPace255".encodeToByteArray()

    const val S_IN_BYTES = 128 // SHA-512 block size
    const val FIELD_SIZE = 32 // u-coordinate length l

    // ─── encodings ──────────────────────────────────────────────────────────────

    /** prepend_len: one byte per 7-bit group, least significant first, high bit marks continuation. */
    fun prependLen(data: ByteArray): ByteArray {
        var length = data.size
        // A capacity of 2 covers every length below 16384 without growing.
        val groups = ArrayList<Byte>(2)
        do {
            // Example: length 300 encodes as 0xAC 0x02, that is 0x80 or 44, then 300 ushr 7 = 2.
            // The do-while gives empty data a single 0x00 byte.
            groups += if (length < 0x80) length.toByte() else (0x80 or (length and 0x7f)).toByte()
            length = length ushr 7
        } while (length != 0)
        return groups.toByteArray() + data
    }

    /** lv_cat: concatenate prepend_len(s) over the elements in order. */
    fun lvCat(vararg parts: ByteArray): ByteArray =
        parts.fold(ByteArray(0)) { acc, part -> acc + prependLen(part) }

    /**
     * generator_string for the Montgomery functions:
     * `lv_cat(DSI, PRS, zero_bytes, CI, sid)` with `len_zpad = s_in_bytes − 1 − len(lv_cat(DSI,PRS))`.
     */
    fun generatorString(dsi: ByteArray, prs: ByteArray, ci: ByteArray, sid: ByteArray,
                        sInBytes: Int = S_IN_BYTES): ByteArray {
        // This pads lv_cat(DSI, PRS, zeros) to exactly sInBytes when lenZpad is below 128.
        // Example: an 8-byte DSI and an 8-byte PRS give 9 + 9, lenZpad 109, and 1 + 109, so 128 in
        // total.
        val lenZpad = sInBytes - 1 - prependLen(prs).size - prependLen(dsi).size
        // A long PRS makes lenZpad negative. It is clamped to an empty pad because a negative
        // ByteArray size throws.
        return lvCat(dsi, prs, ByteArray(maxOf(0, lenZpad)), ci, sid)
    }

    // ─── calculate_generator ───────────────────────────────────────────────────

    /** SHA-512(generator_string), first 32 bytes, bit 255 cleared, then Elligator-2. */
    fun calculateGenerator(prs: ByteArray, ci: ByteArray, sid: ByteArray): ByteArray {
        val str = generatorString(DSI, prs, ci, sid)
        val h = Sha512.digest(str).copyOf(FIELD_SIZE)
        // The generator string and the hash depend on PRS, so both are wiped once used.
        str.fill(0)
        // The hash is read little-endian, so byte 31 holds bits 248 to 255 and mask 0x7f clears
        // only bit 255.
        h[31] = (h[31].toInt() and 0x7f).toByte() // Curve25519: only bit 255 is cleared
        val g = Elligator2.mapToCurve(h)
        h.fill(0)
        return g
    }

    // ─── sample_scalar / scalar-mult ───────────────────────────────────────────

    /** A scalar on Curve25519: 32 random octets. */
    fun sampleScalar(random: RandomSource): ByteArray = random.nextBytes(FIELD_SIZE)

    /** scalar-mult = X25519(y, g): u-coordinate scalar multiplication only. */
    fun scalarMult(y: ByteArray, g: ByteArray): ByteArray = X25519.scalarMult(y, g)

    /**
     * The vfy variant: the shared element must not be the neutral element,
     * i.e. the u-coordinate must not be all-zero. Wrong-length inputs and the neutral
     * element surface as `null` here, never as a thrown exception.
     */
    fun scalarMultVfy(y: ByteArray, x: ByteArray): ByteArray? {
        if (y.size != FIELD_SIZE || x.size != FIELD_SIZE) return null
        val out = X25519.scalarMult(y, x)
        // An all-zero u-coordinate means the peer element led to the neutral element. Returning
        // null lets the caller abort the handshake.
        return if (X25519.isZero(out)) null else out // the neutral element, not "invalid input"
    }

    // ─── transcripts, ISK, output ──────────────────────────────────────────────

    /** Initiator/responder order. */
    fun transcriptIr(ya: ByteArray, ada: ByteArray, yb: ByteArray, adb: ByteArray): ByteArray =
        lvCat(ya, ada) + lvCat(yb, adb)

    /** Symmetric transcript for the non-turn-based protocol: oCAT(lvCat(..), lvCat(..)). */
    fun transcriptOc(ya: ByteArray, ada: ByteArray, yb: ByteArray, adb: ByteArray): ByteArray =
        oCat(lvCat(ya, ada), lvCat(yb, adb))

    /** oCAT: `"oc" || larger || smaller`. */
    fun oCat(a: ByteArray, b: ByteArray): ByteArray {
        val out = "oc".encodeToByteArray()
        // Ordering by larger makes oCat(a, b) equal oCat(b, a), so both parties build the same
        // transcript whichever side they are.
        return out + if (larger(a, b)) a + b else b + a
    }

    /** Lexicographic comparison over unsigned bytes; on a common prefix the longer array is larger. */
    private fun larger(a: ByteArray, b: ByteArray): Boolean {
        for (i in 0 until minOf(a.size, b.size)) {
            val x = a[i].toInt() and 0xff
            val y = b[i].toInt() and 0xff
            if (x != y) return x > y
        }
        // Equal arrays return false. The output is the same either way.
        return a.size > b.size
    }

    /**
     * Intermediate session key:
     *
     * ```
     * ISK = SHA-512(lv_cat(DSI_ISK, sid, K) || transcript)
     * ```
     */
    fun isk(sid: ByteArray, k: ByteArray, transcript: ByteArray): ByteArray {
        // DSI_ISK is "CPace255_ISK".
        val material = lvCat(DSI + "_ISK".encodeToByteArray(), sid, k) + transcript
        val h = Sha512.digest(material)
        // The material contains the shared secret K, so it is wiped after hashing.
        material.fill(0)
        return h
    }

    /** sid output = SHA-512("CPaceSidOutput" || transcript). */
    fun sidOutput(transcript: ByteArray): ByteArray =
        Sha512.digest("CPaceSidOutput".encodeToByteArray() + transcript)
}
