package app.hop.core.voice

import app.hop.core.model.Geo
import app.hop.core.model.GeoPoint

/**
 * What a participant needs to navigate to a talking source: the bearing and
 * distance from their own position to the source, the combined uncertainty of
 * the two position estimates, and the ages of both fixes.
 */
class SourceCompass(
    val bearingDegrees: Double,
    val distanceMeters: Double,
    val uncertaintyMeters: Int,
    val sourceAgeMs: Long,
    val ownAgeMs: Long,
) {
    /** True inside the combined uncertainty of both position estimates. */
    val atSource: Boolean get() = distanceMeters <= uncertaintyMeters

    companion object {
        /**
         * A missing accuracy counts as 0 m, so 5 m and null give 5 m of uncertainty. Ages are
         * clamped at 0, so a fix stamped after now reads as fresh rather than negative.
         */
        fun of(own: GeoPoint, ownAt: Long, source: GeoPoint, sourceAt: Long, now: Long): SourceCompass =
            SourceCompass(
                bearingDegrees = Geo.bearingDegrees(own, source),
                distanceMeters = Geo.distanceMeters(own, source),
                uncertaintyMeters = (own.accuracyMeters ?: 0) + (source.accuracyMeters ?: 0),
                sourceAgeMs = (now - sourceAt).coerceAtLeast(0),
                ownAgeMs = (now - ownAt).coerceAtLeast(0),
            )
    }
}
