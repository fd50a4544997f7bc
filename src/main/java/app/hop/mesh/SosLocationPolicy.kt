/*
 * Decides whether a new SOS location fix should be sent, given the last sent point and time. A fix
 * goes out on first use, after movement beyond the accuracy slop, on a clear accuracy gain, or as
 * a heartbeat; a fix time that isn't later than the last send never sends.
 */
package app.hop.mesh

import app.hop.core.model.Geo
import app.hop.core.model.GeoPoint

object SosLocationPolicy {
    const val MIN_INTERVAL_MS = 60_000L
    const val HEARTBEAT_MS = 600_000L
    const val ACCURACY_INTERVAL_MS = 20_000L
    const val MIN_MOVE_M = 50.0

    fun shouldSend(
        lastSent: GeoPoint?,
        lastSentAt: Long?,
        fix: GeoPoint,
        fixAt: Long,
    ): Boolean {
        if (lastSent == null || lastSentAt == null) return true
        val elapsed = fixAt - lastSentAt
        if (elapsed <= 0) return false
        val moved = Geo.distanceMeters(lastSent, fix)
        val slop = maxOf(lastSent.accuracyMeters ?: 0, fix.accuracyMeters ?: 0).toDouble()
        // Example: accuracies of 30 and 80 raise the required move from 50 to 80 metres.
        if (elapsed >= MIN_INTERVAL_MS && moved >= maxOf(MIN_MOVE_M, slop)) return true
        val lastAccuracy = lastSent.accuracyMeters
        val fixAccuracy = fix.accuracyMeters
        if (
            elapsed >= ACCURACY_INTERVAL_MS && lastAccuracy != null && fixAccuracy != null &&
            fixAccuracy * 2 <= lastAccuracy && lastAccuracy - fixAccuracy >= 10
        ) return true
        return elapsed >= HEARTBEAT_MS
    }
}
