package app.hop.core.voice

import app.hop.core.model.Geo
import app.hop.core.model.GeoPoint

/**
 * Decides when the talker's current position should be offered to the host.
 *
 * Send when any of:
 *  - nothing has been sent yet;
 *  - the heartbeat interval has elapsed since the last send;
 *  - the fix has moved at least [MIN_MOVE_M] from the last one sent.
 *
 * And never sooner than [MIN_INTERVAL_MS] after the last send, however much you move.
 */
object SourceLocationPolicy {
    /** Forward a fix at most once per 5 s, move at least 10 m, heartbeat each minute. */
    const val MIN_INTERVAL_MS = 5_000L
    const val MIN_MOVE_M = 10.0
    const val HEARTBEAT_MS = 60_000L

    fun shouldSend(
        lastSent: GeoPoint?,
        lastSentAt: Long?,
        fix: GeoPoint,
        now: Long,
    ): Boolean {
        // Either value missing means nothing has been sent yet.
        if (lastSent == null || lastSentAt == null) return true
        val elapsed = now - lastSentAt
        // Checked first, so no distance can beat the 5 s floor; a clock that went back also
        // withholds.
        if (elapsed < MIN_INTERVAL_MS) return false
        if (elapsed >= HEARTBEAT_MS) return true
        // Between 5 s and 60 s only movement counts: 12 m sends, 8 m waits.
        return Geo.distanceMeters(lastSent, fix) >= MIN_MOVE_M
    }
}
