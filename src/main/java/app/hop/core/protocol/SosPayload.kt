package app.hop.core.protocol

import app.hop.core.model.GeoPoint
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType

/**
 * SOS beacon. `displayName` is the only required field.
 * [cancels] set means the packet cancels an earlier SOS.
 */
public data class SosPayload(
    val displayName: String,
    val text: String?,
    val location: GeoPoint?,
    val batteryPercent: Int?,
    /** The id of the SOS this packet cancels, if any. */
    val cancels: PacketId? = null,
    /** The capture time of the fix; only allowed together with [location]. */
    val locatedAt: Long? = null,
) : Payload {
    init {
        // Decoding drops a capture time that has no location, so fromCbor never fails here. Direct
        // construction with locatedAt but no location throws IllegalArgumentException.
        require(locatedAt == null || location != null) { "locatedAt without location" }
    }

    override val type: PacketType get() = PacketType.SOS

    /**
     * Keys 1 to 8 are the wire format and fromCbor reads the same keys, so renumbering breaks
     * decoding. Keys 3 to 5 all come from location.
     */
    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Text(displayName),
        2 to text?.let(Cbor::Text),
        3 to location?.let { Cbor.Int(it.latE7.toLong()) },
        4 to location?.let { Cbor.Int(it.lonE7.toLong()) },
        5 to location?.accuracyMeters?.toLong()?.let(Cbor::Int),
        6 to batteryPercent?.toLong()?.let(Cbor::Int),
        7 to cancels?.let { Cbor.Bytes(it.toByteArray()) },
        8 to locatedAt?.let(Cbor::Int),
    )

    public companion object {
        /** The maximum length of the SOS text. */
        public const val MAX_SOS_TEXT: Int = 500

        public fun fromCbor(m: Cbor.Map): SosPayload {
            // The location is decoded first so that locatedAt can be dropped below when there is
            // no fix.
            val location = decodeGeo(m, 3)
            return SosPayload(
                displayName = m.text(1, "displayName", maxChars = 40),
                text = m.textOrNull(2, "text", MAX_SOS_TEXT),
                location = location,
                batteryPercent = m.intOrNull(6, "battery", 0..100),
                cancels = m.bytesOrNull(7, "cancels", ID)?.let { PacketId(it) },
                // a capture time without a location is dropped
                locatedAt = m.longOrNull(8, "locatedAt")?.takeIf { location != null },
            )
        }
    }
}
