package app.hop.android.real

/**
 * Dev test plan: a message to `peer` every `everySec` seconds,
 * optionally for `hours` hours.
 */
data class DevTestPlan(
    val peer: String,
    val everySec: Int,
    val hours: Int?,
    val startedAtMs: Long,
    val nextAtMs: Long,
    val sent: Int = 0,
    val lastSentAtMs: Long? = null,
    val vanish: Boolean = false,
) {
    /**
     * The 1000L literal makes the multiplication Long.
     */
    val everyMs: Long get() = everySec * 1000L

    /** Fast plan (sub-minute): capped at 2 h. */
    val fast: Boolean get() = everySec < DevTestSchedule.NORMAL_MIN_SEC

    /** When the plan ends; null if it has no end. Fast plans cap at +2 h. */
    val endsAtMs: Long?
        get() {
            // Multiplying by a Long avoids Int overflow. With hours = 3 on a fast plan the result
            // is min(+3 h, +2 h) = +2 h. On a slow plan with no hours there is no end.
            val by = hours?.let { startedAtMs + it * 3_600_000L }
            if (!fast) return by
            val cap = startedAtMs + DevTestSchedule.FAST_MAX_MS
            return if (by == null) cap else minOf(by, cap)
        }
}
