/*
 * Holds a geographic anchor whose `init` enforces coordinate and radius ranges. Every instance is
 * therefore in range, whether made directly, through `of`, or through `fromCbor`. `toCbor` writes
 * keys 1–3, and `fromCbor` reads the same keys with the same ranges.
 */
package app.hop.core.partner

import app.hop.core.model.GeoPoint
import app.hop.core.protocol.Cbor

/**
 * Geographic anchor: coordinates in 1e-7 degrees plus a radius in meters.
 */
data class PartnerArea(val latE7: Int, val lonE7: Int, val radiusM: Int) {

    init {
        require(latE7 in PartnerArea.LAT && lonE7 in PartnerArea.LON) { "coordinates out of range" }
        require(radiusM in RADIUS) { "radius must be ${RADIUS.first}..${RADIUS.last} m" }
    }

    val center: GeoPoint
        get() = GeoPoint(latE7, lonE7)

    fun toCbor(): Cbor.Map = Cbor.map(
        1 to latE7.cbor(),
        2 to lonE7.cbor(),
        3 to radiusM.cbor(),
    )

    companion object {
        /** Radius 1–300 km. */
        val RADIUS = 1_000..300_000
        // ±900,000,000 in 1e-7 degree units is ±90.0°, and LON's bound is ±180.0°.
        private val LAT = -900_000_000..900_000_000
        private val LON = -1_800_000_000..1_800_000_000

        /** Anchor from float coordinates. */
        fun of(latitude: Double, longitude: Double, radiusM: Int): PartnerArea {
            val p = GeoPoint.of(latitude, longitude)
            return PartnerArea(p.latE7, p.lonE7, radiusM)
        }

        // Range checks in `Fields` run first and the constructor checks again. Either kind of
        // failure becomes a malformed error.
        internal fun fromCbor(c: Cbor): PartnerArea {
            val map = c as? Cbor.Map ?: malformed("area must be a map")
            val fields = Fields(map, "area")
            return try {
                PartnerArea(fields.int(1, LAT), fields.int(2, LON), fields.int(3, RADIUS))
            } catch (e: IllegalArgumentException) {
                malformed(e.message ?: "invalid field")
            }
        }
    }
}
