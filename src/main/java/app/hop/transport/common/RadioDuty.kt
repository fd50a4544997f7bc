/*
 * Turns the battery profile and demand flags into a discovery duty plan and a scan intensity; a
 * plan with a null phase means discovery stays on continuously.
 */
package app.hop.transport.common

import app.hop.mesh.BatteryProfile

object RadioDuty {
    const val WINDOW_MS = 15_000L

    /**
     * onMs is how long discovery stays on and offMs how long it stays off in each cycle.
     */
    data class Plan(val onMs: Long?, val offMs: Long?) {
        val continuous: Boolean get() = onMs == null || offMs == null
    }

    val CONTINUOUS = Plan(null, null)

    fun plan(profile: BatteryProfile, screenOn: Boolean, urgent: Boolean, coexist: Boolean = false): Plan =
        // When coexisting, discovery runs in short fixed windows regardless of profile.
        if (coexist) {
            // Coexist ignores profile and screen: urgent gives 15 s on per 60 s cycle, otherwise
            // 15 s per 120 s.
            if (urgent) Plan(WINDOW_MS, 45_000L) else Plan(WINDOW_MS, 105_000L)
        } else {
        // Urgent demand counts like a lit screen.
        val interactive = screenOn || urgent
        when (profile) {
            BatteryProfile.PERFORMANCE -> CONTINUOUS
            BatteryProfile.BALANCED -> if (interactive) CONTINUOUS else Plan(WINDOW_MS, 45_000L)
            BatteryProfile.BATTERY_SAVER ->
                if (interactive) Plan(WINDOW_MS, 45_000L) else Plan(WINDOW_MS, 105_000L)
        }
        }

    enum class ScanIntensity { LOW_LATENCY, BALANCED, LOW_POWER }

    fun scanIntensity(profile: BatteryProfile, screenOn: Boolean, coexist: Boolean = false): ScanIntensity =
        if (coexist) ScanIntensity.LOW_POWER
        else when (profile) {
        BatteryProfile.PERFORMANCE ->
            if (screenOn) ScanIntensity.LOW_LATENCY else ScanIntensity.BALANCED
        BatteryProfile.BALANCED -> ScanIntensity.BALANCED
        BatteryProfile.BATTERY_SAVER -> ScanIntensity.LOW_POWER
        }
}
