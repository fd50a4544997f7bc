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
