package app.hop.android.voice

/** Counts wrong password attempts inside a sliding time window of [windowMs], allowing [perWindow] of them. */
class WrongPasswordTries(private val perWindow: Int = 5, private val windowMs: Long = 60_000) {

    private val at = ArrayDeque<Long>()

    /**
     * Record a failure at [now]. Returns how many attempts are left in the window once that is 2 or
     * fewer, else null.
     */
    fun failed(now: Long): Int? {

        at.addLast(now)

        // Drops entries aged windowMs or more, e.g. with 60_000, a failure at 0 is gone once now
        // reaches 60_000.
        while (at.isNotEmpty() && now - at.first() >= windowMs) at.removeFirst()

        val left = (perWindow - at.size).coerceAtLeast(0)

        // With perWindow 5: three failures in the window give 2, and two give 3, so null.
        return if (left <= 2) left else null

    }

}
