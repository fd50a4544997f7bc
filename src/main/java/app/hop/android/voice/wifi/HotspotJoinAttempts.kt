/*
 * Tracks progress through a non-empty list of join attempts. When an attempt ends, ended
 * classifies the outcome from its elapsed time and failure flag, advances the shared index, and
 * returns either the next method to try or a final join error.
 */
package app.hop.android.voice.wifi

import app.hop.android.voice.JoinError

class HotspotJoinAttempts<T>(
    private val plan: List<T>,
    private val timeoutMs: Long = HotspotJoinPlan.REQUEST_TIMEOUT_MS,
) {
    init {
        require(plan.isNotEmpty()) { "no attempts" }
    }

    private var index = 0

    val current: T get() = plan[index]
    val attempt: Int get() = index + 1
    val total: Int get() = plan.size

    fun endOf(elapsedMs: Long, requestFailed: Boolean): End = when {
        requestFailed -> End.REQUEST_FAILED
        // With the defaults, an attempt lasting 58,500 ms or more (60,000 minus 1,500 slack)
        // counts as a timeout, even if no request failure was reported.
        elapsedMs >= timeoutMs - HotspotJoinPlan.TIMEOUT_SLACK_MS -> End.TIMEOUT
        else -> End.UNAVAILABLE
    }

    fun ended(elapsedMs: Long, requestFailed: Boolean = false): Next<T> {
        val end = endOf(elapsedMs, requestFailed)
        // After a timeout, skip attempts identical to the one that just timed out.
        val nextIndex = if (end == End.TIMEOUT) {
            ((index + 1) until plan.size).firstOrNull { plan[it] != plan[index] }
        } else {
            (index + 1).takeIf { it < plan.size }
        }
        if (nextIndex != null) {
            index = nextIndex
            return Next.Retry(plan[index], attempt)
        }
        // Example: plan [WPA3, WPA3] timing out on attempt 1 finds no differing later entry, so it
        // fails with NO_WIFI_FOUND; any non-timeout end past the last entry gives
        // WIFI_CONNECT_FAILED.
        val error = if (end == End.TIMEOUT) {
            JoinError.NO_WIFI_FOUND
        } else {
            JoinError.WIFI_CONNECT_FAILED
        }
        return Next.Fail(error)
    }

    sealed interface Next<out T> {
        data class Retry<T>(val method: T, val attempt: Int) : Next<T>
        data class Fail(val error: JoinError) : Next<Nothing>
    }

    enum class End { UNAVAILABLE, TIMEOUT, REQUEST_FAILED }
}
