package app.hop.runtime

import app.hop.mesh.BatteryProfile
import kotlin.math.ln

/**
 * Cost-and-reliability profile of a transport, used to score its links.
 */
data class TransportMetrics(
    val bandwidthKbps: Int,
    val latencyMs: Int,
    val batteryCost: Int,
    /** 1..10 quality. */
    val reliability: Int,
) {
    init {
        require(bandwidthKbps > 0 && latencyMs >= 0 && batteryCost in 1..10 && reliability in 1..10)
    }

    /**
     * [batteryCost] is weighted by [profile]: the more a profile avoids power draw, the harder it
     * penalises a costly transport.
     */
    fun score(profile: BatteryProfile): Int {
        // Example: 1000 kbps gives ln(1001)·10 ≈ 69.
        val bandwidth = ln(bandwidthKbps.toDouble() + 1.0) * 10.0
        // The +10 keeps latency 0 from dividing by zero and caps this term at 100; 40 ms gives 20.
        val latency = 1000.0 / (latencyMs + 10)
        val batteryWeight = when (profile) {
            BatteryProfile.PERFORMANCE -> 2.0
            BatteryProfile.BALANCED -> 6.0
            BatteryProfile.BATTERY_SAVER -> 20.0
        }
        // With reliability 8 and batteryCost 5: BALANCED ≈ 69+20+64−30 = 123, BATTERY_SAVER ≈
        // 69+20+64−100 = 53.
        val s = bandwidth + latency + (reliability * 8.0) - (batteryCost * batteryWeight)
        return s.toInt().coerceAtLeast(1)   // floor at 1 so every connected link stays usable
    }
}
