package app.hop.core.protocol

/**
 * Helpers over decoded [Cbor] values: required / optional field access with type
 * and bounds checks. Every failure goes through [fail] with a [ProtocolError]
 * rather than surfacing as a `ClassCastException` / NPE.
 */

internal fun Cbor.asMap(what: String): Cbor.Map = this as? Cbor.Map ?: fail(ProtocolError.INVALID_FIELD, "$what must be a map")

/**
 * Absence is MISSING_FIELD, while a wrong type or out-of-bounds value is INVALID_FIELD from the
 * callers.
 */
internal fun Cbor.Map.require(
    key: Int,
    name: String,
): Cbor = this[key] ?: fail(ProtocolError.MISSING_FIELD, name)

internal fun Cbor.Map.long(
    key: Int,
    name: String,
): Long = require(key, name).let { it as? Cbor.Int ?: fail(ProtocolError.INVALID_FIELD, "$name must be int") }.value

/**
 * Absent gives null, but a present value of the wrong type still fails.
 */
internal fun Cbor.Map.longOrNull(
    key: Int,
    name: String,
): Long? = this[key]?.let { (it as? Cbor.Int ?: fail(ProtocolError.INVALID_FIELD, "$name must be int")).value }

/** A required integer that must fit [range]; else INVALID_FIELD. */
internal fun Cbor.Map.int(
    key: Int,
    name: String,
    range: IntRange,
): Int = long(key, name).checkRange(name, range)

/** An optional integer (null if absent), range-checked like [int]. */
internal fun Cbor.Map.intOrNull(
    key: Int,
    name: String,
    range: IntRange,
): Int? = longOrNull(key, name)?.checkRange(name, range)

/**
 * Checked while still Long so out-of-Int values are rejected, not wrapped: 4294967297 would narrow
 * to 1.
 */
private fun Long.checkRange(
    name: String,
    range: IntRange,
): Int = if (this in range.first..range.last) toInt() else fail(ProtocolError.INVALID_FIELD, "$name=$this outside $range")

internal fun Cbor.Map.bytes(
    key: Int,
    name: String,
    size: IntRange = 0..Int.MAX_VALUE,
): ByteArray =
    require(key, name).let {
        (it as? Cbor.Bytes)?.value ?: fail(ProtocolError.INVALID_FIELD, "$name must be bytes")
    }.checkSize(name, size)

internal fun Cbor.Map.bytesOrNull(
    key: Int,
    name: String,
    size: IntRange = 0..Int.MAX_VALUE,
): ByteArray? =
    this[key]?.let {
        ((it as? Cbor.Bytes)?.value ?: fail(ProtocolError.INVALID_FIELD, "$name must be bytes")).checkSize(name, size)
    }

/**
 * Both bounds are inclusive; the default range accepts any length.
 */
private fun ByteArray.checkSize(
    name: String,
    size: IntRange,
): ByteArray = if (size.first <= this.size && this.size <= size.last) this else fail(ProtocolError.INVALID_FIELD, "$name length ${this.size} outside $size")

internal fun Cbor.Map.text(
    key: Int,
    name: String,
    maxChars: Int,
): String =
    require(key, name).let { (it as? Cbor.Text)?.value ?: fail(ProtocolError.INVALID_FIELD, "$name must be text") }
        .checkText(name, maxChars)

internal fun Cbor.Map.textOrNull(
    key: Int,
    name: String,
    maxChars: Int,
): String? = this[key]?.let { (it as? Cbor.Text)?.value ?: fail(ProtocolError.INVALID_FIELD, "$name must be text") }?.checkText(name, maxChars)

private fun String.checkText(
    name: String,
    maxChars: Int,
): String {
    // length counts UTF-16 units, so a surrogate-pair character uses two of maxChars.
    if (length > maxChars) fail(ProtocolError.INVALID_FIELD, "$name longer than $maxChars")
    return this
}

internal fun Cbor.Map.array(
    key: Int,
    name: String,
    maxItems: Int,
): List<Cbor> {
    val items =
        (require(key, name) as? Cbor.Array)?.items
            ?: fail(ProtocolError.INVALID_FIELD, "$name must be array")
    // The limit is inclusive: exactly maxItems items passes.
    if (items.size > maxItems) fail(ProtocolError.INVALID_FIELD, "$name has more than $maxItems items")
    return items
}

/**
 * Only an absent key yields empty; a present non-array or oversized array still fails.
 */
internal fun Cbor.Map.arrayOrEmpty(
    key: Int,
    name: String,
    maxItems: Int,
): List<Cbor> = if (this[key] == null) emptyList() else array(key, name, maxItems)
