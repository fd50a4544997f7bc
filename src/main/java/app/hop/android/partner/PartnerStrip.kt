/*
 * Picks the status strip for a partner account: an unpaired, removed, suspended or revoked state
 * wins first, then expiry decides between expired, expiring and OK.
 */
package app.hop.android.partner

enum class PartnerStrip { OK, EXPIRING, EXPIRED, REVOKED, REMOVED, SUSPENDED, UNPAIRED;
    companion object {
        fun of(account: PartnerAccountUi, nowMs: Long): PartnerStrip = when {
            account.state == PartnerAccountUi.State.UNPAIRED -> UNPAIRED
            account.state == PartnerAccountUi.State.REMOVED -> REMOVED
            account.state == PartnerAccountUi.State.SUSPENDED -> SUSPENDED
            account.state == PartnerAccountUi.State.REVOKED -> REVOKED
            else -> {
                val e = account.expiresAtMs
                // A missing expiry or an invalid engine counts as expired, even with time left.
                when { e == null || nowMs > e || !account.engineValid -> EXPIRED
                    e - nowMs < 7L * 86_400_000L -> EXPIRING
                    else -> OK }
            }
        }
        /**
         * Rounds up to whole days, so 1 ms left gives 1 and 86,400,001 ms gives 2; a past expiry
         * gives 0.
         */
        fun daysLeft(account: PartnerAccountUi, nowMs: Long): Int =
            account.expiresAtMs?.let { (((it - nowMs) + 86_399_999) / 86_400_000L).toInt().coerceAtLeast(0) } ?: 0
    }
}
