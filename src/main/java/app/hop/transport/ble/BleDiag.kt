package app.hop.transport.ble

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rolling diagnostics for the BLE owner: the last few recorded errors with a wall-clock stamp,
 * the count of begin-attempts in the last minute, and counters for advertise starts, scan starts
 * and Bluetooth-off drops. Pure given an injected [now]/wall clock.
 */
class BleDiag(
    private val keepErrors: Int = 8,
    private val now: () -> Long,
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {
    // SimpleDateFormat is not thread-safe, and this one instance is shared by every error() call.
    // Locale.ROOT keeps the stamp's digits the same on every device.
    private val clockFormat = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
    private val errors = ArrayDeque<String>()
    private val attempts = ArrayDeque<Long>()   // begin-attempt timestamps
    var advertiseStarts = 0; private set
    var scanStarts = 0; private set
    var btOffDrops = 0; private set

    /** Record a BLE error with an optional status code and its name, wall-clock stamped. */
    fun error(what: String, status: Int? = null, names: (Int) -> String = Companion::gattStatus) {
        val ts = clockFormat.format(Date(wallClock()))
        // With no status there is no suffix. With status 8 the entry reads like "12:00:01 connect
        // status 8 (connection timeout)".
        val code = status?.let { " status $it (${names(it)})" } ?: ""
        errors.addLast("$ts $what$code")
        // The oldest entry goes first: with keepErrors 8, a ninth error drops the first. A
        // keepErrors of 0 or less keeps nothing.
        while (errors.size > keepErrors) errors.removeFirst()
    }

    /** Record a begin-an-advertise-or-scan attempt (for the per-minute counter). */
    fun attempt() { attempts.addLast(now()); trim() }

    fun advertiseStarted() { advertiseStarts++ }
    fun scanStarted() { scanStarts++ }
    fun btOff() { btOffDrops++ }

    /** Begin-attempts in the last minute. */
    fun attemptsPerMinute(): Int { trim(); return attempts.size }

    // A snapshot, oldest first, which later errors do not change.
    fun lastErrors(): List<String> = errors.toList()

    private fun trim() {
        val t = now()
        // Only the head is checked, so timestamps must arrive in nondecreasing order. An attempt
        // exactly 60_000 ms old still counts: with attempts at 0 and 30_000, now 60_000 gives 2
        // and now 60_001 gives 1.
        while (attempts.isNotEmpty() && t - attempts.first() > 60_000L) attempts.removeFirst()
    }

    companion object {
        /** Readable name for a GATT connection status code. */
        fun gattStatus(status: Int): String = when (status) {
            0 -> "SUCCESS"
            8 -> "connection timeout"
            19 -> "remote terminated"
            22 -> "local host terminated"
            34 -> "LMP response timeout"
            62 -> "failed to establish"
            133 -> "GATT_ERROR"
            147 -> "connection timeout"
            257 -> "GATT_FAILURE"
            else -> "?"
        }

        /** Readable name for an advertise-failure error code. */
        fun advertiseStatus(code: Int): String = when (code) {
            1 -> "DATA_TOO_LARGE"
            2 -> "TOO_MANY_ADVERTISERS"
            3 -> "ALREADY_STARTED"
            4 -> "INTERNAL_ERROR"
            5 -> "FEATURE_UNSUPPORTED"
            else -> "?"
        }

        /** Readable name for a scan-failure error code. */
        fun scanStatus(code: Int): String = when (code) {
            1 -> "ALREADY_STARTED"
            2 -> "APPLICATION_REGISTRATION_FAILED"
            3 -> "INTERNAL_ERROR"
            4 -> "FEATURE_UNSUPPORTED"
            5 -> "OUT_OF_HARDWARE_RESOURCES"
            6 -> "SCANNING_TOO_FREQUENTLY"
            else -> "?"
        }
    }
}
