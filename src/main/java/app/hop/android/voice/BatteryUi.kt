package app.hop.android.voice

/**
 * Stan baterii dla paska informacji pokoju. [estimateMin] = **szacowana
 * liczba pozostałych minut** (rozładowanie); null ⇒ brak szacunku.
 */
data class BatteryUi(
    val pct: Int,
    val charging: Boolean,
    val estimateMin: Int?,
    val measuring: Boolean,
) {
    /** Bateria za słaba, by hostować: bez ładowania i < 180 min albo < 40%. */
    val lowForHost: Boolean
        get() = !charging && ((estimateMin != null && estimateMin < 180) || pct < 40)
}
