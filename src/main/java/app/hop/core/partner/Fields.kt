package app.hop.core.partner

import app.hop.core.protocol.Cbor
import kotlin.ranges.IntRange

/**
 * Strict field access over a decoded CBOR map, for one message.
 *
 * Each check on a field's presence, type and size is done once, in the
 * accessor, and a failure names [what] it concerned.
 */
internal class Fields(val map: Cbor.Map, private val what: String) {

    private fun name(key: Int) = "$what.$key"

    fun has(key: Int): Boolean = map[key] != null

    fun long(key: Int): Long = longOrNull(key) ?: malformed("${name(key)} missing")

    fun longOrNull(key: Int): Long? = when (val v = map[key]) {
        null -> null
        is Cbor.Int -> v.value
        else -> malformed("${name(key)} must be int")
    }

    /** A non-negative [long]. */
    fun uint(key: Int): Long = long(key).also { if (it < 0) malformed("${name(key)} negative") }

    fun int(key: Int, range: IntRange): Int =
        intOrNull(key, range) ?: malformed("${name(key)} missing")

    fun intOrNull(key: Int, range: IntRange): Int? {
        val v = longOrNull(key) ?: return null
        // Compared as a Long before toInt, so a value outside Int range is rejected, not wrapped.
        // With range 0..10, 4294967297 is malformed rather than read as 1. Any step in range is
        // ignored.
        if (v !in range.first..range.last) malformed("${name(key)}=$v outside $range")
        return v.toInt()
    }

    /** A byte string whose length is within [size]. */
    fun bytes(key: Int, size: IntRange): ByteArray =
        bytesOrNull(key, size) ?: malformed("${name(key)} missing")

    fun bytesOrNull(key: Int, size: IntRange): ByteArray? {
        // Only an absent key gives null. A present key of the wrong type is malformed.
        val v = map[key] ?: return null
        val b = (v as? Cbor.Bytes)?.value ?: malformed("${name(key)} must be bytes")
        if (b.size !in size) malformed("${name(key)} has ${b.size} bytes, not $size")
        return b
    }

    /**
     * A missing key and a non-map value give the same error.
     */
    fun map(key: Int): Cbor.Map =
        (map[key] as? Cbor.Map) ?: malformed("${name(key)} must be a map")

    fun array(key: Int, maxItems: Int): List<Cbor> =
        arrayOrNull(key, maxItems) ?: malformed("${name(key)} missing")

    fun arrayOrNull(key: Int, maxItems: Int): List<Cbor>? {
        val v = map[key] ?: return null
        val items = (v as? Cbor.Array)?.items ?: malformed("${name(key)} must be an array")
        if (items.size > maxItems) malformed("${name(key)} has more than $maxItems items")
        return items
    }

    /** Required text, checked against [max]. */
    fun text(key: Int, max: Int): String {
        // The blank check applies only to required text. textOrNull lets blank text through.
        val s = textOrNull(key, max) ?: malformed("${name(key)} missing")
        // Blank text is rejected.
        if (s.isBlank()) malformed("${name(key)} blank")
        return s
    }

    fun textOrNull(key: Int, max: Int): String? = when (val v = map[key]) {
        null -> null
        is Cbor.Text -> checkText(v.value ?: malformed("${name(key)} must be text"), max, name(key))
        else -> malformed("${name(key)} must be text")
    }

    /**
     * The https check runs only when the text is present.
     */
    fun httpsOrNull(key: Int, max: Int): String? =
        textOrNull(key, max)?.also { checkHttps(it, name(key)) }
}
