/*
 * Decides whether certificate renewal should be tried now, combining connectivity, a retry
 * backoff, a daily cadence, nearness to expiry and an optional renew-after time.
 */
package app.hop.android.partner

object RenewPolicy {
    fun due(nowMs: Long, online: Boolean, lastRenewalMs: Long?,
            expiresAtMs: Long, renewAfterMs: Long?,
            lastAttemptMs: Long?): Boolean {
        if (!online) return false
        // An attempt 0 to 30 minutes ago blocks renewal even when expiry is near. A future attempt
        // time gives a negative gap, which does not block.
        if (lastAttemptMs != null && (nowMs - lastAttemptMs) in 0 until RETRY_MS) return false
        if (lastRenewalMs == null || nowMs - lastRenewalMs >= DAILY_MS) return true
        if (expiresAtMs - nowMs < WEEK_MS) return true
        if (renewAfterMs != null && nowMs >= renewAfterMs) return true
        return false
    }

    const val DAILY_MS = 24 * 60 * 60 * 1000L
    const val RETRY_MS = 30 * 60 * 1000L
    private const val WEEK_MS = 7 * 24 * 60 * 60 * 1000L
}
