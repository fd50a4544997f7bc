package app.hop.android.lock

/**
 * A pure application-lock state machine. All times are caller-supplied
 * milliseconds on one monotonic clock.
 */
class AppLockTimer {

    /**
     * Ordered grace presets, in seconds. 0 means immediate relock.
     */
    companion object {
        /**
         * Seconds, while onForeground takes milliseconds, so a preset of 300 is passed as graceMs
         * 300000.
         */
        val GRACE_CHOICES_SEC = listOf(0, 60, 300)
    }

    /** True while the content must be hidden behind the lock screen. */
    var locked: Boolean = false
        private set

    /** When the app last left the foreground. */
    private var backgroundAt: Long? = null

    /** Whether we have ever observed a foreground — the cold-start case. */
    private var started = false

    /** A system authentication picker is in front, so not-foreground is not background. */
    private var authenticating = false

    /** When a lifecycle stop arrived during authentication. */
    private var stoppedDuringAuth: Long? = null

    /** The process came back to the foreground. Returns whether the content is locked. */
    fun onForeground(enabled: Boolean, graceMs: Long, now: Long): Boolean {
        // A disabled lock clears every pending clock and marks the process started, so enabling it
        // later is not mistaken for a cold start.
        if (!enabled) {
            locked = false
            backgroundAt = null
            stoppedDuringAuth = null
            started = true
            return false
        }
        // Returning while credential entry is still open means the stop was the system picker, so
        // it is discarded rather than later counted as time away.
        if (authenticating) stoppedDuringAuth = null
        val firstLaunchOfProcess = !started
        val away = backgroundAt
        when {
            // A cold start with the lock on always asks: the content is held
            // behind the lock screen until the first authentication.
            firstLaunchOfProcess -> locked = true
            // Away at least the grace: relock and ask again.
            away != null && now - away >= graceMs -> locked = true
            // A brief interruption: keep the work already open.
        }
        started = true
        // Each absence is measured on its own; nothing carries over to the next background.
        backgroundAt = null
        return locked
    }

    /** The app went out of sight. */
    fun onBackground(now: Long) {
        if (authenticating) {
            // Only the earliest stop during authentication is kept.
            if (stoppedDuringAuth == null) stoppedDuringAuth = now
        } else if (backgroundAt == null) {
            // Repeated background calls keep the first time, so the grace clock is never pushed
            // forward.
            backgroundAt = now
        }
    }

    /** Credential entry started; foreground churn during it is not background. */
    fun authenticationStarted() {
        authenticating = true
    }

    /**
     * Credential entry ended. A stop during authentication starts the grace
     * clock after all when authentication did not succeed and the app was stopped.
     */
    fun authenticationEnded(succeeded: Boolean = true, stopped: Boolean = false) {
        authenticating = false
        val stoppedAt = stoppedDuringAuth
        stoppedDuringAuth = null
        // For example, a failed entry with the app stopped at 5000 sets backgroundAt to 5000, and
        // the next onForeground measures the grace from there.
        backgroundAt = if (succeeded || !stopped) null else stoppedAt
    }

    /** The user authenticated; show the content and restart the grace clock. */
    fun unlock() {
        locked = false
        backgroundAt = null
    }

    /** The switch was turned on while the app was open: show now, relock after grace. */
    fun enabledNow() {
        // Marking started here keeps the next foreground from locking as a cold start.
        started = true
        locked = false
        backgroundAt = null
        stoppedDuringAuth = null
    }

    /** The device has no secure lock; leave the content accessible. */
    fun deviceUnsecured() {
        locked = false
        backgroundAt = null
        stoppedDuringAuth = null
        started = true
    }
}
