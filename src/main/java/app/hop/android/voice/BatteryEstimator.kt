package app.hop.android.voice

import kotlin.math.roundToInt

/**
 * Szacowanie czasu pracy na baterii, bez Androida. Tempo rozładowania liczone
 * jest ze zmiany w ostatnim oknie [windowMs] (plus jedna próbka sprzed okna jako
 * zakotwiczenie), a nie z całej historii. Przez pierwsze [measureMs] od startu
 * rozładowania trwa "pomiar" i szacunku nie ma.
 */
class BatteryEstimator(
    private val windowMs: Long = 10 * 60_000L,
    private val measureMs: Long = 5 * 60_000L,
) {
    /**
     * The first entry may be older than windowMs; it anchors the rate across the start of the
     * window.
     */
    private val samples = ArrayDeque<Pair<Long, Int>>() // (czas, %) z okna + jedna próbka przed nim
    private var startedAt: Long? = null
    var charging = false
        private set

    fun sample(now: Long, pct: Int, charging: Boolean) {
        // A change in charging state drops all samples and restarts measuring, so one rate never
        // mixes charging and discharging data.
        if (charging != this.charging) {
            samples.clear() // liczby nie z poprzedniego stanu
            startedAt = null
        }
        this.charging = charging
        if (startedAt == null) startedAt = now
        samples.addLast(now to pct)
        // przytnij do okna — zachowaj JEDNĄ próbkę tuż przed nim jako zakotwiczenie
        while (samples.size > 2 && now - samples[1].first >= windowMs) samples.removeFirst()
    }

    /** "Pomiar" — bez ładowania i krócej niż [measureMs] od pierwszej próbki. */
    fun measuring(now: Long): Boolean {
        if (charging) return false
        // With no sample yet, the estimator still counts as measuring.
        val s = startedAt ?: return true
        return now - s < measureMs
    }

    /** Szacunek pozostałego czasu [min] wg spadku baterii w OSTATNIM OKNIE, gdy znany. */
    fun minutesLeft(now: Long): Int? {
        // Example: 80% to 73% over 10 min is 0.7%/min, so 73/0.7 = 104.3 min, which shows as 100
        // min.
        if (charging || measuring(now) || samples.size < 2) return null
        val (tFirst, pFirst) = samples.first()
        val (tLast, pLast) = samples.last()
        val dropPct = pFirst - pLast // % spadło w oknie
        // A flat or rising level, or samples at one instant, give null rather than a division by
        // zero.
        if (dropPct <= 0 || tLast <= tFirst) return null
        val minutes = (tLast - tFirst) / 60_000.0
        val dropPerMin = dropPct / minutes
        val left = pLast / dropPerMin // minut do 0%
        // zaokrąglij do 10 min, by "27 min" → "30 min"; pokaż co najmniej 10 min
        return ((left / 10).roundToInt() * 10).coerceAtLeast(10)
    }

    /**
     * Poziom ostrzeżenia [%] albo null — 15% i 5%. Tylko przy rozładowywaniu.
     */
    fun warningLevel(pct: Int): Int? {
        // The 5% check comes first so it takes priority over 15%.
        if (charging) return null
        return when {
            pct <= 5 -> 5
            pct <= 15 -> 15
            else -> null
        }
    }
}
