package app.hop.core.partner

import app.hop.core.model.RandomSource

/**
 * Pair codes (ephemeral) — 10 characters from the
 * Crockford-like alphabet `23456789ABCDEFGHJKMNPQRSTVWXYZ` (no O/0/I/1/L/U,
 * uppercase only). Input normalization: case-insensitive, strip spaces and
 * dashes.
 */
object PairCodes {

    /** 30 characters, lexicographically sorted. */
    const val ALPHABET: String = "23456789ABCDEFGHJKMNPQRSTVWXYZ"
    const val LENGTH: Int = 10
    const val QR_PREFIX: String = "hop-partner:pair?c="

    /** Rejection sampling: bytes ≥ 240 are rejected (240 = 8 × 30), otherwise uniform. */
    fun generate(random: RandomSource): String {
        val out = StringBuilder(LENGTH)
        // Bytes come in batches of 20; another batch is drawn only if too many were rejected to
        // fill 10 characters.
        while (out.length < LENGTH) {
            for (b in random.nextBytes(LENGTH * 2)) {
                val v = b.toInt() and 0xFF
                // 240 = 8 × 30, so each character is produced by exactly 8 byte values. Bytes left
                // over after the tenth character are also skipped.
                if (v >= 240 || out.length >= LENGTH) continue
                out.append(ALPHABET[v % ALPHABET.length])
            }
        }
        return out.toString()
    }

    /** Normalizes user input (or a `hop-partner:pair?c=…` URI) to a code; null if invalid. */
    fun parse(text: String): String? {
        var raw = text.trim()
        // The prefix match ignores case, and anything after the first '&' is discarded.
        if (raw.startsWith(QR_PREFIX, ignoreCase = true)) raw = raw.substring(QR_PREFIX.length).substringBefore('&')
        val code = buildString {
            for (ch in raw) {
                // Spaces and hyphen or dash variants are stripped, so "67qw3-j7nd2" becomes
                // "67QW3J7ND2".
                if (ch == '-' || ch == '\u2010' || ch == '\u2011' || ch == ' ' || ch == '\u2013') continue
                append(ch)
            }
        }.uppercase()
        if (code.length != LENGTH) return null
        return if (code.all { it in ALPHABET }) code else null
    }

    /** Display form with a dash: "67QW3-J7ND2". */
    fun display(code: String): String =
        if (code.length == LENGTH) "${code.substring(0, LENGTH / 2)}-${code.substring(LENGTH / 2)}" else code

    fun qr(code: String): String = QR_PREFIX + code
}
