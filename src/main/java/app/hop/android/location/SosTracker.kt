package app.hop.android.location

import android.content.Context
import app.hop.core.model.GeoPoint
import app.hop.mesh.SosLocationPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Movement-gated SOS location watch: while running, it follows the position and hands a fix to
 * [onDue] only when [SosLocationPolicy.shouldSend] says the last sent position is due for an
 * update. Live fixes also refresh the shared position memory via [Positioning.updates].
 */
class SosTracker(
    context: Context,
    private val scope: CoroutineScope,
    private val onDue: (Fix) -> Unit,
) {
    private val app = context.applicationContext
    private var job: Job? = null
    /**
     * These are volatile because the collector may read them on a different thread from callers of
     * start and sent.
     */
    @Volatile private var lastSent: GeoPoint? = null
    @Volatile private var lastSentAt: Long? = null
    private val _active = MutableStateFlow(false)
    /** True while a watch is running. */
    val active: StateFlow<Boolean> = _active

    /** Begin (or keep) watching, seeded with the point just sent so the next decision is
     *  measured from it. */
    fun start(sent: GeoPoint?, sentAt: Long?) {
        // They are stored before the running check so a watch that is already running measures
        // from the new point.
        lastSent = sent; lastSentAt = sentAt
        if (job?.isActive == true) return
        if (!Positioning.hasPermission(app)) {
            _active.value = false; return
        }
        _active.value = true
        val started = scope.launch {
            Positioning.updates(app, intervalMs = 5_000L).collect { fix ->
                if (SosLocationPolicy.shouldSend(lastSent, lastSentAt, fix.point, fix.atMs)) {
                    // These are updated before onDue so the following fix is measured from this
                    // one.
                    lastSent = fix.point; lastSentAt = fix.atMs
                    onDue(fix)
                }
            }
        }
        // Only report the watch as stopped if the finished job is still this tracker's current one.
        started.invokeOnCompletion {
            if (job === started) _active.value = false
        }
        job = started
    }

    /** Records a position that was sent elsewhere, so later decisions are measured from it. */
    fun sent(point: GeoPoint, at: Long) {
        lastSent = point
        lastSentAt = at
    }

    /**
     * Clearing the job makes the completion handler skip, so active is reset here instead.
     */
    fun stop() { job?.cancel(); job = null; _active.value = false }
}
