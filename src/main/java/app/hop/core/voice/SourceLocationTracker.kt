package app.hop.core.voice

import app.hop.core.model.GeoPoint

/**
 * Rate-limits the talker's own fixes into [ControlMessage.SourceLocation]
 * updates, holding the most recent fix back while it waits.
 */
class SourceLocationTracker {
    private var latest: GeoPoint? = null
    private var latestAt: Long = 0
    var lastSent: GeoPoint? = null
        private set
    var lastSentAt: Long? = null
        private set

    fun getLatest(): ControlMessage.SourceLocation? =
        latest?.let { ControlMessage.SourceLocation(position = it, locatedAt = latestAt) }

    /** Offer a fresh fix; returns true when it was sent and false when withheld. */
    fun offer(fix: GeoPoint, locatedAt: Long, now: Long): Boolean {
        // Stored before the policy runs, so getLatest returns the newest fix even when it was
        // withheld.
        latest = fix
        latestAt = locatedAt
        if (!SourceLocationPolicy.shouldSend(
                lastSent = lastSent, lastSentAt = lastSentAt, fix = fix, now = now,
            )
        ) {
            return false
        }
        lastSent = fix
        // The send time, not locatedAt, so the intervals run from when it went out.
        lastSentAt = now
        return true
    }

    /** Drop all position state. */
    fun withdraw() {
        // Clearing latest makes getLatest return null; the stale latestAt is never read without
        // it.
        latest = null
        lastSent = null
        lastSentAt = null
    }
}
