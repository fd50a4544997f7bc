/*
 * Gives fixed-length byte values content equality, content hashing and unsigned lexicographic
 * ordering, and keeps a private copy so outside changes to the array never reach it.
 */
package app.hop.core.model

/** Value type wrapping a fixed-size byte array with value equality (ByteArray equals is identity). */
abstract class FixedBytes(bytes: ByteArray, expectedSize: Int) : Comparable<FixedBytes> {
    private val data: ByteArray = bytes.copyOf().also {
        require(it.size == expectedSize) {
            "${this::class.simpleName} needs $expectedSize bytes, got ${it.size}"
        }
    }

    val size: Int get() = data.size

    fun toByteArray(): ByteArray = data.copyOf()

    operator fun get(index: Int): Byte = data[index]

    fun hex(): String = data.toHex()

    override fun equals(other: Any?): Boolean =
        other is FixedBytes && other::class == this::class && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun compareTo(other: FixedBytes): Int {
        val n = minOf(data.size, other.data.size)
        for (i in 0 until n) {
            // Comparing unsigned puts 0x80 (128) after 0x7F (127), although as a signed byte it
            // would be -128.
            val diff = (data[i].toInt() and 0xFF) - (other.data[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        // When the shared prefix is equal, the shorter array orders first.
        return data.size - other.data.size
    }
}
