package app.hop.core.protocol

import app.hop.core.model.GeoPoint

// Non-negative ints up to Int.MAX_VALUE.
internal val UINT32 = 0..Int.MAX_VALUE

/** Big-endian 8-byte encoding of [tag]. */
internal fun tagBytes(tag: Long): ByteArray =
    ByteArray(8) { i -> (tag ushr (8 * (7 - i))).toByte() }

/** The optional `senders` field: one 8-byte tag per id, or null when absent. */
internal fun senderTags(m: Cbor.Map, count: Int): List<Long>? {
    // A missing key 2 yields null. A present array must match count, even when it is empty.
    m[2] ?: return null
    val v = m.array(2, "senders", 256).map {
        // This reads each 8-byte entry big-endian, the inverse of tagBytes. The mask stops
        // negative bytes from sign-extending, e.g. bytes 00 … 01 00 give 256.
        bytesOf(it, "senders", 8..8).fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xffL) }
    }
    if (v.size != count) fail(ProtocolError.INVALID_FIELD, "senders must match ids")
    return v
}

/** 32-byte key length. */
internal val KEY = 32..32

private const val KEY_SIZE = 32

internal val ID = 16..16

private const val MAX_TEXT = 4096

private val NODE = 32..32

/** Optional partner certificate at [key]: a Bytes value of 1..1024 bytes, otherwise null. */
fun partnerCertOrNull(m: Cbor.Map, key: Int): ByteArray? =
    (m[key] as? Cbor.Bytes)?.takeIf { it.size in 1..1024 }?.value

// Generic extractors

/**
 * [Bytes] of [c] whose length lies in [size]. Fails when [c] is not bytes or
 * has a wrong length.
 */
fun bytesOf(c: Cbor, name: String, size: IntRange): ByteArray {
    val b = (c as? Cbor.Bytes)?.value
        ?: fail(ProtocolError.INVALID_FIELD, "$name must be bytes")
    if (b.size !in size) fail(ProtocolError.INVALID_FIELD, "$name has wrong length ${b.size}")
    return b
}

internal fun nodeBytes(c: Cbor, name: String): ByteArray = bytesOf(c, name, NODE)

internal fun idBytes(c: Cbor, name: String): ByteArray = bytesOf(c, name, ID)

internal fun intIn(c: Cbor, name: String, range: IntRange): Int {
    val v = (c as? Cbor.Int)?.value ?: fail(ProtocolError.INVALID_FIELD, "$name must be int")
    // The full value is range-checked before toInt, so oversized values fail instead of wrapping.
    if (v < range.first || v > range.last) fail(ProtocolError.INVALID_FIELD, "$name out of range")
    return v.toInt()
}

/** Optional `lat/lon[/accuracy]` block starting at [firstKey]. */
internal fun decodeGeo(m: Cbor.Map, firstKey: Int): GeoPoint? {
    val lat = m.intOrNull(firstKey, "lat", -900_000_000..900_000_000)
    val lon = m.intOrNull(firstKey + 1, "lon", -1_800_000_000..1_800_000_000)
    val acc = m.intOrNull(firstKey + 2, "accuracy", 0..1_000_000)
    // lat and lon must both be present or both absent. With neither present, any accuracy value is
    // range-checked and then dropped.
    if ((lat == null) != (lon == null)) {
        fail(ProtocolError.INVALID_FIELD, "lat/lon must appear together")
    }
    return if (lat != null && lon != null) GeoPoint(lat, lon, acc) else null
}
