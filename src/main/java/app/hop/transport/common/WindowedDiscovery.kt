/*
 * Drives discovery on and off according to a duty plan, using post to schedule phase timers whose
 * returned cancel function is kept in pending. Continuous plans keep discovery on, optionally
 * restarting it every refreshMs; timed plans alternate on and off phases. Start and stop failures
 * are swallowed.
 */
package app.hop.transport.common

class WindowedDiscovery(
    private val post: (delayMs: Long, block: () -> Unit) -> () -> Unit,
    private val start: () -> Unit,
    private val stop: () -> Unit,
    private val refreshMs: Long = 0L,
) {
    private var on = false
    private var pending: (() -> Unit)? = null
    private var plan: RadioDuty.Plan? = null

    val discovering: Boolean get() = on

    fun apply(next: RadioDuty.Plan) {
        if (next == plan) return
        plan = next
        // Cancels the previous plan's timer before starting a new chain.
        pending?.invoke()
        pending = null
        if (next.continuous) {
            turn(true)
            scheduleRefresh()
        } else {
            turn(true)
            schedule(next.onMs!!) { offPhase() }
        }
    }

    fun restartNow() {
        if (on) {
            runCatching { stop() }
            runCatching { start() }
        }
    }

    private fun scheduleRefresh() {
        if (refreshMs <= 0) return
        schedule(refreshMs) {
            val p = plan
            if (p != null && p.continuous) {
                restartNow()
                scheduleRefresh()
            }
        }
    }

    fun stopAll() {
        pending?.invoke()
        pending = null
        plan = null
        turn(false)
    }

    private fun offPhase() {
        val p = plan ?: return
        if (p.continuous) return
        turn(false)
        schedule(p.offMs!!) { onPhase() }
    }

    private fun onPhase() {
        val p = plan ?: return
        if (p.continuous) return
        turn(true)
        schedule(p.onMs!!) { offPhase() }
    }

    private fun schedule(delay: Long, block: () -> Unit) {
        pending = post(delay) {
            // Cleared before running so a block that schedules again leaves only the new cancel
            // function.
            pending = null
            block()
        }
    }

    private fun turn(value: Boolean) {
        // Start or stop is called only on an actual change of state.
        if (value == on) return
        on = value
        runCatching { (if (value) start else stop)() }
    }
}
