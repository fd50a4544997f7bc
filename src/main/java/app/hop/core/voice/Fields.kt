/*
 * Reads integer-keyed fields out of a CBOR map with type and bound checks. Each `OrNull` reader
 * returns null for an absent key, and its required counterpart sends that null to `malformed`.
 * `bool` and `array` treat an absent key as false or empty.
 */
package app.hop.core.voice

import app.hop.core.protocol.Cbor

/**
 * Typed, bounded access to an inbound CBOR map: an incoming value has to
 * be exactly what the field list says it is before it gets to mean
 * anything.
 */
class Fields(val map: Cbor.Map, private val what: String) {
    /**
     * Labels each error as what.key; for example, `what` "hello" and key 3 give "hello.3".
     */
    private fun name(key: Int) = "$what.$key"

    fun has(key: Int): Boolean = map.get(key) != null

    fun long(key: Int): Long = longOrNull(key) ?: malformed("${name(key)} missing")

    fun longOrNull(key: Int): Long? {
        val value = map.get(key) ?: return null
        return (value as? Cbor.Int ?: malformed("${name(key)} must be int")).value
    }

    fun long(key: Int, range: LongRange): Long = long(key).also {
        if (it !in range) malformed("${name(key)}=$it outside $range")
    }

    fun int(key: Int, range: IntRange): Int = intOrNull(key, range) ?: malformed("${name(key)} missing")

    fun intOrNull(key: Int, range: IntRange): Int? = longOrNull(key)?.let {
        // The range check runs on the Long before `toInt`, so 4294967301 is rejected rather than
        // truncated to 5 and accepted.
        if (it !in range.first.toLong()..range.last.toLong()) malformed("${name(key)}=$it outside $range")
        it.toInt()
    }

    fun bytes(key: Int, size: IntRange): ByteArray =
        bytesOrNull(key, size) ?: malformed("${name(key)} missing")

    fun bytesOrNull(key: Int, size: IntRange): ByteArray? {
        val value = map.get(key) ?: return null
        val bytes = (value as? Cbor.Bytes)?.value
                ?: malformed("${name(key)} must be bytes")
        // The size bounds are inclusive at both ends, so a range of 16..16 demands exactly 16
        // bytes.
        if (bytes.size < size.first || bytes.size > size.last) {
            malformed("${name(key)} has ${bytes.size} bytes, not $size")
        }
        return bytes
    }

    fun bool(key: Int): Boolean {
        // With no nullable variant, an absent key and an explicit false read the same.
        val value = map.get(key) ?: return false
        return (value as? Cbor.Bool ?: malformed("${name(key)} must be a boolean")).value
    }

    fun text(key: Int, max: Int): String = textOrNull(key, max) ?: malformed("${name(key)} missing")

    fun textOrNull(key: Int, max: Int): String? {
        val value = map.get(key) ?: return null
        val text = (value as? Cbor.Text)?.value
                ?: malformed("${name(key)} must be text")
        // `length` counts UTF-16 chars, not bytes or code points.
        if (text.length > max) malformed("${name(key)} longer than $max")
        return text
    }

    fun array(key: Int, maxItems: Int): List<Cbor> {
        // An absent key reads the same as an explicit empty array.
        val value = map.get(key) ?: return emptyList()
        val items = (value as? Cbor.Array)?.items ?: malformed("${name(key)} must be an array")
        if (items.size > maxItems) malformed("${name(key)} has more than $maxItems items")
        return items
    }
}
