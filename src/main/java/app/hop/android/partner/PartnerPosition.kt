package app.hop.android.partner

import app.hop.core.model.GeoPoint

/**
 * A partner's last-known position: the SOS/compass fill, or, when allowed, the freshest of it and the
 * system last-known. Readings older than [MAX_AGE_MS] are ignored.
 */
object PartnerPosition {
    /**
     * 21,600,000 ms.
     */
    const val MAX_AGE_MS = 6 * 60 * 60 * 1000L // 6 hours

    /** A fill candidate: a position and the time it was read, in ms. */
    data class Timed(val point: GeoPoint, val atMs: Long)

    /**
     * [systemLastKnown] is only considered above SDK 32 and when [hasPermission] is set.
     */
    fun choose(
        sdk: Int,
        hasPermission: Boolean,
        fromSosOrCompass: Timed?,
        systemLastKnown: Timed?,
        nowMs: Long,
    ): GeoPoint? {
        /**
         * Age must fall within 0..MAX_AGE_MS. A reading stamped after nowMs is dropped, and one
         * exactly 6 hours old is kept.
         */
        fun fresh(timed: Timed?): Timed? = timed?.takeIf { nowMs - it.atMs in 0..MAX_AGE_MS }
        val own = fresh(fromSosOrCompass)
        /**
         * Otherwise the system last-known position is ignored, even when it is fresher.
         */
        if (sdk > 32 && hasPermission) {
            // Freshest fix wins; on a tie the SOS/compass one.
            return listOfNotNull(own, fresh(systemLastKnown)).maxByOrNull { it.atMs }?.point
        }
        return own?.point
    }
}
