/*
 * Spherical-earth helpers for distance, initial bearing and turn direction between GeoPoints, plus
 * Polish wording for compass directions and distances. Bearings and angle differences go through
 * normalize, so they land in [0, 360) before any range mapping.
 */
package app.hop.core.model

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    const val EARTH_RADIUS_M = 6_371_008.8

    /** Great-circle distance in meters (haversine). */
    fun distanceMeters(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = rad(from.latitude)
        val lat2 = rad(to.latitude)
        val dLon = rad(to.longitude - from.longitude)
        val halfDLat = (lat2 - lat1) / 2
        val a = sin(halfDLat) * sin(halfDLat) +
            cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        // Clamping to 1.0 keeps asin defined when rounding pushes sqrt(a) just above one for
        // nearly antipodal points.
        return asin(min(1.0, sqrt(a))) * (2 * EARTH_RADIUS_M)
    }

    /** Initial bearing from [from] to [to] in degrees: 0 = north, 90 = east, range [0, 360). */
    fun bearingDegrees(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = rad(from.latitude)
        val lat2 = rad(to.latitude)
        val dLon = rad(to.longitude - from.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return normalize(deg(atan2(y, x)))
    }

    /** Signed smallest difference `to − from` in (-180, 180]; positive = turn right. */
    fun delta(from: Double, to: Double): Double {
        // Going from 350 to 10 normalizes to 20 and returns 20; going from 10 to 350 normalizes to
        // 340 and returns -20.
        val d = normalize(to - from)
        return if (d > 180) d - 360 else d
    }

    /** Eight-point Polish compass name for a [bearing] in degrees. */
    fun cardinalPl(bearing: Double): String {
        val names = listOf(
            "północ", "północny wschód", "wschód", "południowy wschód",
            "południe", "południowy zachód", "zachód", "północny zachód",
        )
        // Adding 22.5 centers each 45-degree sector on its name, so 350 gives 372.5 / 45 = 8,
        // which wraps to north through % 8.
        val idx = ((normalize(bearing) + 22.5) / 45.0).toInt() % 8
        return names[idx]
    }

    /** Polish distance wording. */
    fun formatDistancePl(meters: Double): String = when {
        meters < 10.0 -> "${meters.roundToInt()} m"
        meters < 1000.0 -> "${(meters / 10).roundToInt() * 10} m"
        meters < 10_000.0 -> {
            // For 2345 m this rounds to 23 tenths, printed as "2,3 km".
            val tenth = (meters / 100).roundToInt() // km with one decimal
            "${tenth / 10},${tenth % 10} km"
        }
        else -> "${(meters / 1000).roundToInt()} km"
    }

    /**
     * Kotlin's % keeps the dividend's sign, so -30 becomes 330, while the outer % folds 360 and
     * above back into range.
     */
    fun normalize(degrees: Double): Double = (degrees % 360.0 + 360.0) % 360.0

    private fun rad(deg: Double): Double = deg * PI / 180.0

    private fun deg(rad: Double): Double = rad * 180.0 / PI
}
