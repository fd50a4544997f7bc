package app.hop.core.protocol

/**
 * Internal model for the restricted deterministic CBOR subset.
 *
 * Map keys are unsigned integers only. [Map] sorts its entries by key when it
 * is constructed, so the order in which they were supplied is irrelevant.
 */
sealed class Cbor {
    data class Int(val value: Long) : Cbor()

    class Bytes(value: ByteArray) : Cbor() {
        /**
         * Copies the input so later changes to the caller's array cannot alter this value or its
         * hash.
         */
        private val data: ByteArray = value.copyOf()

        /**
         * Returns a fresh copy on each read, so callers cannot mutate the stored bytes.
         */
        val value: ByteArray
            get() = data.copyOf()
        val size: kotlin.Int get() = data.size

        override fun equals(other: Any?) = other is Bytes && other.data.contentEquals(data)
        override fun hashCode() = data.contentHashCode()
        override fun toString() = "Bytes(${data.size})"
    }

    data class Text(val value: String) : Cbor()

    data class Array(val items: List<Cbor>) : Cbor()

    /** Entries keyed by unsigned integer; iteration is in canonical key order. */
    class Map(entries: kotlin.collections.Map<Long, Cbor>) : Cbor() {
        /**
         * toMap keeps the sorted iteration order, so the encoder writes keys in ascending order
         * whatever order they were supplied in.
         */
        val entries: kotlin.collections.Map<Long, Cbor> =
            entries.toSortedMap { a, b -> a.compareTo(b) }.toMap()

        init {
            // Keys are encoded as unsigned heads, so a negative key could not be written.
            require(this.entries.keys.all { it >= 0 }) { "map keys must be unsigned" }
        }

        operator fun get(key: kotlin.Int): Cbor? = entries[key.toLong()]

        override fun equals(other: Any?) = other is Map && other.entries == entries
        override fun hashCode() = entries.hashCode()
        override fun toString() = "Map($entries)"
    }

    data class Bool(val value: Boolean) : Cbor()

    data object Null : Cbor() {
        override fun toString() = "Null"
    }

    /** Deterministic encoding to bytes. Infallible given a valid construction. */
    fun encode(): ByteArray {
        val w = ByteWriter()
        CborCodec.write(w, this)
        return w.toByteArray()
    }

    companion object {
        /** Decode a complete CBOR item, rejecting non-canonical or hostile input. */
        fun decode(bytes: ByteArray, limits: CborLimits = CborLimits.DEFAULT): Cbor =
            CborCodec.decode(bytes, limits)

        /** Build an unsigned-key map, omitting null values. */
        fun map(vararg pairs: Pair<kotlin.Int, Cbor?>): Map =
            Cbor.Map(pairs.filter { it.second != null }.associate { it.first.toLong() to it.second!! })
    }
}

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
