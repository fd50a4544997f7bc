/*
 * Keeps the mesh running in a foreground service and keeps the service notification and power
 * locks in step with preferences and SOS tracking. onStartCommand either handles the stop action
 * or posts the notification, starts the mesh and launches two collectors on one main-thread scope.
 * One collector takes and drops the wake and Wi-Fi locks as the alwaysOn setting changes. The
 * other redraws the notification from mesh counts and the tracking flag, and re-binds the
 * foreground type when tracking changes. sync starts or stops the service and schedules the
 * watchdog from the persisted flags, and onDestroy releases the locks and cancels the scope.
 */
package app.hop.android.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.hop.android.HopApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the mesh running while the UI is closed.
 */
class MeshService : Service() {
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the others, and
     * Main.immediate runs every launch here on the main thread, so the lock fields and
     * locationType are only touched from there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var renewal: Job? = null
    private var prefsJob: Job? = null
    private var updates: Job? = null
    /** Whether the foreground service is currently bound with the location type. */
    private var locationType = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as HopApplication
        // Clearing the persisted background flag means onTaskRemoved stops asking the watchdog to
        // restart the service and sync no longer starts it.
        if (intent?.action == ACTION_STOP) {
            app.prefs.update { it.copy(background = false) }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Built on every start and captured by the update collector, so every notification it
        // posts carries this same stop action.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, MeshService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val mesh = app.real
        val sos = mesh.sosTracking.value
        // Counts start at zero until the update collector posts the real ones.
        val notification = app.notifier.serviceNotification(0, 0, 0, stop, sos)
        try {
            ServiceCompat.startForeground(
                this, Notifier.SERVICE_ID, notification, ForegroundTypes.of(Build.VERSION.SDK_INT, sos),
            )
            locationType = sos
        } catch (e: Exception) {
            // If the location type is refused, retry without it before giving up.
            if (sos && runCatching {
                    ServiceCompat.startForeground(
                        this, Notifier.SERVICE_ID, notification,
                        ForegroundTypes.of(Build.VERSION.SDK_INT, false),
                    )
                }.isSuccess) {
                Log.w(TAG, "location foreground type refused on restart: $e")
                locationType = false
            } else {
                // Reached when tracking was off, or when the retry without the location type also
                // failed.
                Log.w(TAG, "startForeground refused: $e")
                stopSelf()
                return START_NOT_STICKY
            }
        }
        mesh.start()
        // onStartCommand runs again for each start request, so earlier collectors are cancelled
        // first; otherwise each restart would add a duplicate collector.
        prefsJob?.cancel()
        prefsJob = scope.launch {
            app.prefs.state.map { it.alwaysOn }.distinctUntilChanged()
                .collect { applyAlwaysOn(it) }
        }
        updates?.cancel()
        updates = scope.launch {
            // One collector for both the counts and the tracking switch, so
            // the notification always reflects both.
            combine(
                mesh.state.map { Triple(it.direct, it.reachable, it.queued) }
                    .distinctUntilChanged(),
                mesh.sosTracking,
            ) { counts, sos -> counts to sos }
                .collect { (c, sos) ->
                    val n = app.notifier.serviceNotification(c.first, c.second, c.third, stop, sos)
                    // Compared with the type actually bound rather than the previous emission, so
                    // if a re-bind is refused, locationType stays unchanged and the next count
                    // change tries again.
                    if (sos != locationType) {
                        // Re-bind so the type set tracks the switch.
                        setLocationType(sos, n)
                    } else {
                        app.notifier.notifyService(n)
                    }
                }
        }
        // START_STICKY lets the system recreate the service with a null intent, which skips the
        // stop check and takes this normal start path.
        return START_STICKY
    }

    /**
     * Re-bind the foreground location type for a tracking transition. Before
     * API 29 there is no type, so only the notification is posted. If the
     * type is refused, the notification is still posted.
     */
    private fun setLocationType(on: Boolean, n: Notification) {
        // There is no type to bind below API 29, so the requested state is recorded as bound.
        if (Build.VERSION.SDK_INT < 29) {
            locationType = on
            app().notifier.notifyService(n)
            return
        }
        val types = ForegroundTypes.of(Build.VERSION.SDK_INT, on)
        try {
            ServiceCompat.startForeground(this, Notifier.SERVICE_ID, n, types)
            locationType = on
        } catch (e: Exception) {
            Log.w(TAG, "location foreground type refused: $e")
            app().notifier.notifyService(n)
        }
    }

    private fun app() = application as HopApplication

    private fun applyAlwaysOn(on: Boolean) {
        // Cancelled first so a repeated call never leaves two renewal loops running.
        renewal?.cancel()
        renewal = null
        if (on) {
            // The existing lock object is reused, and it is not reference-counted, so repeated
            // acquires do not stack and one release frees it.
            val lock = wakeLock ?: getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hop:mesh").apply {
                    setReferenceCounted(false)
                }
            wakeLock = lock
            // Timed acquisitions, renewed before they lapse.
            renewal = scope.launch {
                while (true) {
                    // Each acquire holds for 10 minutes and the next comes after 9, a one-minute
                    // overlap, so the lock never lapses while the loop runs; once the loop is
                    // cancelled, the last acquire ends within 10 minutes unless it is released
                    // sooner.
                    lock.acquire(10 * 60 * 1000L)
                    delay(9 * 60 * 1000L)
                }
            }
            val mode = AlwaysOnPolicy.wifiLockMode(Build.VERSION.SDK_INT)
            // A null mode means no Wi-Fi lock for this SDK level, and the isHeld check avoids
            // creating a second lock while one is already held.
            if (mode != null && wifiLock?.isHeld != true) {
                wifiLock = applicationContext.getSystemService(WifiManager::class.java)
                    ?.createWifiLock(mode, "hop:mesh")
                    ?.apply {
                        setReferenceCounted(false)
                        acquire()
                    }
            }
        } else {
            // isHeld is checked because the timed wake lock may already have expired.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            wifiLock?.let { if (it.isHeld) it.release() }
            wifiLock = null
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away: have the watchdog bring the service back.
        if (app().prefs.state.value.onboarded && app().prefs.state.value.background) {
            // Only when background use is on, so a service stopped from its notification stays
            // stopped.
            Watchdog.restartSoon(this)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The wake/wifi locks must not outlive the service.
        applyAlwaysOn(false)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "HopMeshService"
        private const val ACTION_STOP = "app.hop.STOP_BACKGROUND"

        /** Whether the app is exempt from battery optimizations. */
        fun isExempt(context: Context): Boolean =
            context.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(context.packageName)

        /** Apply the persisted foreground-service use switch. */
        fun sync(context: Context) {
            val app = context.applicationContext as HopApplication
            val prefs = app.prefs.state.value
            val start = Intent(context, MeshService::class.java)
            // The watchdog follows the background setting.
            Watchdog.schedule(context, prefs.onboarded && prefs.background)
            if (prefs.onboarded && prefs.background) {
                try {
                    // Starting a foreground service can be refused, for example from the
                    // background on newer Android versions, so the failure is logged instead of
                    // crashing the caller.
                    ContextCompat.startForegroundService(context, start)
                } catch (e: Exception) {
                    Log.w(TAG, "cannot start foreground service: $e")
                }
            } else {
                // Stops the service whenever onboarding or background use is off.
                context.stopService(start)
            }
        }
    }
}
