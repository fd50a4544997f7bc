package app.hop.core.partner

import app.hop.core.protocol.Cbor
import app.hop.core.protocol.CborLimits
import app.hop.core.protocol.ProtocolException

internal fun malformed(message: String): Nothing =
    throw PartnerFormatException(PartnerProblem.MALFORMED, message)

internal fun decodeMap(
    bytes: ByteArray,
    what: String,
    limits: CborLimits = CborLimits.DEFAULT,
): Cbor.Map {
    val v = try {
        Cbor.decode(bytes, limits)
    } catch (e: ProtocolException) {
        malformed("$what: ${e.message}")
    }
    // A document whose top level is not a map is rejected as malformed.
    return v as? Cbor.Map ?: malformed("$what must be a map")
}

/** Shared text guards: length cap, no controls, bidi or invisible characters, valid UTF-16. */
internal fun checkText(s: String, max: Int, name: String): String {
    // Length counts UTF-16 units, so a character outside the BMP, such as an emoji, uses 2.
    if (s.length > max) malformed("$name longer than $max")
    if (s.any { isUnsafeChar(it) }) malformed("$name has control, bidi or invisible characters")
    if (s.indices.any { s[it].isSurrogate() && !isPairedSurrogate(s, it) }) {
        malformed("$name has an unpaired surrogate")
    }
    return s
}

private fun isPairedSurrogate(s: String, i: Int): Boolean =
    if (s[i].isHighSurrogate()) {
        i + 1 < s.length && s[i + 1].isLowSurrogate()
    } else {
        i > 0 && s[i - 1].isHighSurrogate()
    }

/** Display-name rules: text guards, no invisible characters, only single inner plain spaces. */
internal fun checkName(s: String, max: Int, name: String): String {
    checkText(s, max, name)
    if (s.any { isInvisibleChar(it) }) malformed("$name has invisible characters")
    // Rejects " a", "a ", "a  b" and tabs, but accepts "a b".
    if (s != s.trim() || s.contains("  ") || s.any { it.isWhitespace() && it != ' ' }) {
        malformed("$name has leading, trailing, repeated or unusual spaces")
    }
    return s
}

/** Requires a non-empty https:// link without whitespace. */
internal fun checkHttps(s: String, name: String) {
    if (!s.startsWith("https://") || s.length <= 8 || s.any { it.isWhitespace() }) {
        malformed("$name must be an https:// link")
    }
}

internal fun isInvisibleChar(c: Char): Boolean =
    c in '\u200B'..'\u200D' ||
        c in '\u2060'..'\u2064' ||
        c in '\uFE00'..'\uFE0F' ||
        c in '\u17B4'..'\u17B5' ||
        c in '\u115F'..'\u1160' ||
        c == '\u3164' || c == '\uFFA0' || // hangul fillers
        c == '\uFEFF' || c == '\u00AD' || c == '\u034F' || c == '\u180E' ||
        c == '\uDB40' // high surrogate of U+E0000..U+E03FF (tags, variation selectors)

/**
 * c < ' ' covers tab, CR and LF, so checked text can never contain line breaks.
 */
internal fun isUnsafeChar(c: Char): Boolean =
    c < ' ' || c in '\u007F'..'\u009F' ||     // C0 and C1 controls
        c in '\u202A'..'\u202E' ||            // bidi embeddings/overrides
        c in '\u2066'..'\u2069' ||            // bidi isolates
        c == '\u200E' || c == '\u200F' ||     // LRM/RLM
        c == '\u061C' ||                      // ALM
        c in '\u2028'..'\u2029' ||            // line/para separators
        c in '\uFFF9'..'\uFFFB'               // interlinear annotation

internal fun Long.cbor(): Cbor.Int = Cbor.Int(this)
internal fun Int.cbor(): Cbor.Int = Cbor.Int(this.toLong())
internal fun ByteArray.cbor(): Cbor.Bytes = Cbor.Bytes(this)
internal fun String.cbor(): Cbor.Text = Cbor.Text(this)

/** Copy without one top-level key — the signing-input construction. */
internal fun Cbor.Map.without(key: Int): Cbor.Map =
    Cbor.Map(entries.filterKeys { it != key.toLong() })
