package app.hop.android.voice

import app.hop.core.model.Geo
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Czysta prezentacja pozycji źródła jako tarczy zegara: kierunek jako godzina
 * 1–12 i odległość w metrach/kilometrach. Bez Androida → testowalne.
 */
object ClockFace {

    /** Godzina zegara 1–12 wg namiaru [bearing] względem [heading] (przód=12, 90=prawo=3). */
    fun hour(bearing: Double, heading: Double): Int {
        val delta = Geo.normalize(bearing - heading)
        var h = (delta / 30.0).roundToInt()                       // 30° na godzinę
        // Kotlin % keeps the sign, so the double modulo handles negative h. A delta of -90 gives
        // h=-3, then 8, shown as 9; a delta of 0 gives 12.
        h = (((h + 11) % 12) + 12) % 12                           // → [0,11]
        return h + 1                                              // → [1,12]
    }

    /** Odległość do wyświetlenia; [decimal] = separator dziesiętny dla km. */
    fun distance(meters: Double, decimal: Char = ','): String {
        return when {
            // Below 100 m the value is rounded to 5 m, never below 5, so 2 m shows "5 m".
            meters < 100.0 -> "${((meters / 5.0).roundToLong() * 5).coerceAtLeast(5)} m"
            meters < 1000.0 -> "${(meters / 10.0).roundToLong() * 10} m"
            else -> {
                // Example: 1250 m is 12.5 tenths, which rounds to 13 and shows "1,3 km".
                val tenths = (meters / 100.0).roundToLong() // dziesiąte części km
                "${tenths / 10}$decimal${tenths % 10} km"
            }
        }
    }

    /** "Na miejscu" — w promieniu max(15 m, niepewność pozycji). */
    fun atSource(meters: Double, uncertaintyM: Int): Boolean =
        meters <= maxOf(15.0, uncertaintyM.toDouble())

    /**
     * Czy zapowiedzieć pozycję: nie częściej niż co 5 s; przy zmianie godziny
     * albo odległości o co najmniej max(10 m, 25%).
     */
    fun announce(
        lastHour: Int?,
        lastMeters: Double?,
        lastAt: Long?,
        hour: Int?,
        meters: Double,
        now: Long,
    ): Boolean {
        // The 5 s throttle applies before any change check, even a new hour.
        if (lastAt != null && now - lastAt < 5_000) return false
        if (lastMeters == null) return true
        if (hour != lastHour) return true
        // Up to 40 m the threshold is 10 m, then 25%; at 200 m a 50 m change is needed.
        return kotlin.math.abs(meters - lastMeters) >= maxOf(10.0, lastMeters * 0.25)
    }

    /** Namiar nieświeży — starszy niż 2 min. */
    fun stale(ageMs: Long): Boolean = ageMs > 120_000
}
