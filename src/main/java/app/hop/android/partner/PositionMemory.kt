package app.hop.android.partner

import app.hop.core.model.GeoPoint

/**
 * Keeps the freshest position heard from others, in memory only.
 */
object PositionMemory {

    /** The most recently remembered position, with the time it was taken. */
    @Volatile
    var last: PartnerPosition.Timed? = null
        private set

    /**
     * Stores [point] unless a newer position is already known, so an
     * out-of-order update can't move the position backwards.
     */
    fun remember(point: GeoPoint, atMs: Long) {
        // Read once so the check and the write compare against the same value.
        val current = last
        // An equal timestamp still replaces the stored point.
        if (current != null && atMs < current.atMs) return
        last = PartnerPosition.Timed(point, atMs)
    }
}
