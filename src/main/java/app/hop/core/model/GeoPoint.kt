/*
 * Stores a coordinate as whole degrees times 10^7, checked on construction; of rounds decimal
 * degrees into that form and the getters divide back, so 12.3456789 becomes 123456789.
 */
package app.hop.core.model

data class GeoPoint(
    val latE7: Int,
    val lonE7: Int,
    val accuracyMeters: Int? = null,
) {
    init {
        // Bounds are plus or minus 90 and 180 degrees in these units.
        require(latE7 in -900_000_000..900_000_000) { "latitude out of range" }
        require(lonE7 in -1_800_000_000..1_800_000_000) { "longitude out of range" }
        require(accuracyMeters == null || accuracyMeters >= 0) { "accuracy must be >= 0" }
    }

    val latitude: Double get() = latE7 / 1e7
    val longitude: Double get() = lonE7 / 1e7

    companion object {
        fun of(latitude: Double, longitude: Double, accuracyMeters: Int? = null) = GeoPoint(
            latE7 = kotlin.math.round(latitude * 1e7).toInt(),
            lonE7 = kotlin.math.round(longitude * 1e7).toInt(),
            accuracyMeters = accuracyMeters,
        )
    }
}
