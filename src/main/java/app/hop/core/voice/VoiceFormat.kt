/*
 * Shared helpers for voice payloads: a size-checked CBOR map decoder that reports failures as
 * VoiceFormatException, wrappers turning Kotlin values into CBOR items, and big-endian unsigned
 * 32-bit reads and writes.
 */
package app.hop.core.voice

import app.hop.core.protocol.Cbor
import app.hop.core.protocol.CborLimits
import app.hop.core.protocol.ProtocolException

private val LIMITS = CborLimits(maxDepth = 4, maxItems = 256)

fun malformed(message: String): Nothing =
    throw VoiceFormatException(VoiceProblem.MALFORMED, message)

fun decodeMap(bytes: ByteArray, what: String, maxSize: Int): Cbor.Map {
    // Size is checked before decoding, so oversized input is refused as TOO_LARGE without being
    // parsed.
    if (bytes.size > maxSize) throw VoiceFormatException(VoiceProblem.TOO_LARGE, "$what: ${bytes.size} bytes")
    val value = try {
        Cbor.decode(bytes, LIMITS)
    } catch (e: ProtocolException) {
        malformed("$what: ${e.message}")
    } as? Cbor.Map ?: malformed("$what must be a map")
    return value
}

fun Long.cbor() = Cbor.Int(this)

fun Int.cbor() = Cbor.Int(toLong())

fun ByteArray.cbor() = Cbor.Bytes(this)

fun String.cbor() = Cbor.Text(this)

fun Boolean.cbor() = Cbor.Bool(this)

/**
 * Masking with 0xFF stops sign extension, so bytes FF 00 00 01 give 4278190081.
 */
fun ByteArray.u32(offset: Int): Long =
    (((this[offset].toLong() and 0xFF) shl 24) or
        ((this[offset + 1].toLong() and 0xFF) shl 16) or
        ((this[offset + 2].toLong() and 0xFF) shl 8) or
        (this[offset + 3].toLong() and 0xFF))

/**
 * Only the low 32 bits of v are written, most significant byte first.
 */
fun ByteArray.putU32(offset: Int, v: Long) {
    this[offset] = (v ushr 24).toByte()
    this[offset + 1] = (v ushr 16).toByte()
    this[offset + 2] = (v ushr 8).toByte()
    this[offset + 3] = v.toByte()
}
