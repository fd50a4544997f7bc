/*
 * Encodes Cbor trees to bytes and decodes bytes back, accepting only a canonical subset:
 * shortest-form heads, definite lengths, unsigned strictly ascending map keys, and only false,
 * true and null as simple values. write recurses through the tree, emitting one head per item
 * (major type in the top 3 bits, argument in the low 5 bits or in the bytes that follow). decode
 * runs the recursive read with a shared item budget and a depth counter, then rejects trailing
 * bytes. Truncation from the reader is rethrown as MALFORMED_CBOR, so callers see one error kind
 * for bad encodings.
 */
package app.hop.core.protocol

import java.nio.charset.CharacterCodingException

/** Restricted deterministic CBOR codec. */
object CborCodec {
    private const val MAJOR_UINT = 0
    private const val MAJOR_NINT = 1
    private const val MAJOR_BYTES = 2
    private const val MAJOR_TEXT = 3
    private const val MAJOR_ARRAY = 4
    private const val MAJOR_MAP = 5
    private const val MAJOR_SIMPLE = 7

    /**
     * Picks the shortest head: info 24, 25, 26 and 27 mean 1, 2, 4 and 8 following bytes, so 300
     * (above 0xFF) becomes m or 25 followed by 0x01 0x2C.
     */
    private fun writeHead(w: ByteWriter, major: kotlin.Int, value: Long) {
        val m = major shl 5
        when {
            value < 24 -> w.u8(m or value.toInt())
            value <= 0xFF -> {
                w.u8(m or 24)
                w.u8(value.toInt())
            }
            value <= 0xFFFF -> {
                w.u8(m or 25)
                w.u16(value.toInt())
            }
            value <= 0xFFFF_FFFFL -> {
                w.u8(m or 26)
                w.u32(value)
            }
            else -> {
                w.u8(m or 27)
                w.u64(value)
            }
        }
    }

    fun write(w: ByteWriter, v: Cbor) { when (v) {
        is Cbor.Int -> {
            if (v.value >= 0) {
                writeHead(w, MAJOR_UINT, v.value)
            } else {
                // A negative n is stored as the argument -1 - n, so -1 becomes 0 and
                // Long.MIN_VALUE becomes Long.MAX_VALUE, with no overflow.
                writeHead(w, MAJOR_NINT, -1 - v.value)
            }
        }
        is Cbor.Bytes -> {
            writeHead(w, MAJOR_BYTES, v.size.toLong())
            w.bytes(v.value)
        }
        is Cbor.Text -> {
            // The head carries the UTF-8 byte count, not the char count: "é" is 1 char but 2
            // bytes.
            val b = v.value.encodeToByteArray()
            writeHead(w, MAJOR_TEXT, b.size.toLong())
            w.bytes(b)
        }
        is Cbor.Array -> {
            writeHead(w, MAJOR_ARRAY, v.items.size.toLong())
            for (item in v.items) write(w, item)
        }
        is Cbor.Map -> {
            writeHead(w, MAJOR_MAP, v.entries.size.toLong())
            for ((k, value) in v.entries) { // canonical order guaranteed by Cbor.Map
                writeHead(w, MAJOR_UINT, k)
                write(w, value)
            }
        }
        is Cbor.Bool -> w.u8((if (v.value) 21 else 20) or (MAJOR_SIMPLE shl 5))
        Cbor.Null -> w.u8(22 or (MAJOR_SIMPLE shl 5))
    } }

    fun decode(bytes: ByteArray, limits: CborLimits): Cbor {
        val r = ByteReader(bytes)
        // A one-element array lets every recursive read decrement the same counter, so maxItems
        // caps the items in the whole tree, not in each container.
        val budget = intArrayOf(limits.maxItems)
        val value = try {
            read(r, limits, depth = 0, budget = budget)
        } catch (e: ProtocolException) {
            if (e.error == ProtocolError.TRUNCATED) malformed("truncated") else throw e
        }
        if (r.remaining != 0) malformed("${r.remaining} trailing bytes")
        return value
    }

    private fun malformed(msg: String): Nothing = fail(ProtocolError.MALFORMED_CBOR, msg)

    /** Decode an argument, enforcing shortest form. */
    private fun readArgument(r: ByteReader, info: kotlin.Int): Long = when {
        info < 24 -> info.toLong()
        info == 24 -> {
            val v = r.u8().toLong()
            if (v < 24) malformed("non-shortest integer")
            v
        }
        info == 25 -> {
            val v = r.u16().toLong()
            if (v <= 0xFF) malformed("non-shortest integer")
            v
        }
        info == 26 -> {
            val v = r.u32()
            if (v <= 0xFFFF) malformed("non-shortest integer")
            v
        }
        info == 27 -> {
            val v = r.u64()
            // An argument with the top bit set reads back negative here; it is rejected because
            // Cbor.Int holds only 63-bit magnitudes.
            if (v < 0) malformed("integer exceeds 63 bits")
            if (v <= 0xFFFF_FFFFL) malformed("non-shortest integer")
            v
        }
        info == 31 -> malformed("indefinite length not allowed")
        else -> malformed("reserved additional info $info")
    }

    /** Length argument that must fit in the remaining input for [unitBytes] each. */
    private fun readLength(r: ByteReader, info: kotlin.Int, unitBytes: kotlin.Int): kotlin.Int {
        val n = readArgument(r, info)
        // Dividing remaining by unitBytes, rather than multiplying n, cannot overflow; a claimed
        // length of 2^40 with 10 bytes left fails before any allocation. The later toInt is exact
        // because n is at most remaining.
        if (n > r.remaining / unitBytes) malformed("length $n exceeds input")
        return n.toInt()
    }

    private fun read(r: ByteReader, limits: CborLimits, depth: kotlin.Int, budget: kotlin.IntArray): Cbor {
        // The pre-decrement makes the read fail once more than maxItems items, containers
        // included, have been read.
        if (--budget[0] < 0) malformed("too many items")

        val initial = r.u8()
        val major = initial ushr 5
        val info = initial and 0x1F

        return when (major) {
            MAJOR_UINT -> Cbor.Int(readArgument(r, info))
            MAJOR_NINT -> Cbor.Int(-1 - readArgument(r, info))
            MAJOR_BYTES -> Cbor.Bytes(r.bytes(readLength(r, info, 1)))
            MAJOR_TEXT -> {
                val raw = r.bytes(readLength(r, info, 1))
                val text = try {
                    raw.decodeToString(throwOnInvalidSequence = true)
                } catch (e: CharacterCodingException) {
                    malformed("invalid UTF-8")
                }
                Cbor.Text(text)
            }
            MAJOR_ARRAY -> {
                // The top-level container sits at depth 0, so with maxDepth 1 an array may hold
                // scalars but not another container.
                if (depth >= limits.maxDepth) malformed("nesting too deep")
                val count = readLength(r, info, 1)
                Cbor.Array((0 until count).map { read(r, limits, depth + 1, budget) })
            }
            MAJOR_MAP -> {
                if (depth >= limits.maxDepth) malformed("nesting too deep")
                val count = readLength(r, info, 2) // each entry is at least 2 bytes
                val entries = LinkedHashMap<Long, Cbor>(count)
                var last = -1L
                repeat(count) {
                    // Keys are parsed here rather than through read, so they use no item budget
                    // and cannot be containers. The strict ascending check starts from -1, so key
                    // 0 is accepted, and duplicates or unsorted keys are rejected, which matches
                    // the order write emits.
                    val k = r.u8()
                    if (k ushr 5 != MAJOR_UINT) malformed("map key must be unsigned int")
                    val key = readArgument(r, k and 0x1F)
                    if (key <= last) malformed("map keys not strictly ascending")
                    last = key
                    entries[key] = read(r, limits, depth + 1, budget)
                }
                Cbor.Map(entries)
            }
            MAJOR_SIMPLE -> when (info) {
                20 -> Cbor.Bool(false)
                21 -> Cbor.Bool(true)
                22 -> Cbor.Null
                else -> malformed("unsupported simple/float value $info")
            }
            else -> malformed("unsupported major type $major")
        }
    }
}
