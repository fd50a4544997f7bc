/*
 * Caps simultaneous links by battery profile, tightened while coexisting.
 */
package app.hop.transport.common

import app.hop.mesh.BatteryProfile

object RadioLimits {
    const val COEXIST = 2

    fun maxLinks(profile: BatteryProfile, coexist: Boolean): Int {
        val base = when (profile) {
            BatteryProfile.PERFORMANCE -> 4
            BatteryProfile.BALANCED -> 3
            BatteryProfile.BATTERY_SAVER -> 2
        }
        // Coexist can only lower the cap, e.g. PERFORMANCE gives minOf(4, 2) = 2.
        return if (coexist) minOf(base, COEXIST) else base
    }

    fun mayAdd(current: Int, cap: Int): Boolean = current < cap
}
