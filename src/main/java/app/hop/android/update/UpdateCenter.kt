package app.hop.android.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import app.hop.android.InternetMode
import app.hop.android.debug.BuildTrust
import app.hop.core.crypto.BouncyCastleCrypto
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide owner of the `UpdateEngine`; projects the engine's state into `ui`.
 *
 * Engine work runs on one dedicated `hop-update` thread and hands its answer back through `main`,
 * which re-syncs `ui` after every task it runs.
 *
 * State is a `StateFlow` so Compose collects it directly; `sync()` re-projects after every engine call
 * so a flow that completes without a callback is never missed.
 */
object UpdateCenter {

    /** Download page opened when the UI state has no URL of its own. */
    const val SITE_PAGE: String = "https://updates-site.example/#pobierz"

    private val _ui = MutableStateFlow(UpdateUi())
    val ui: StateFlow<UpdateUi> = _ui

    private lateinit var appContext: Context
    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
    private var launcherOwner: ComponentActivity? = null

    private var internetMode: () -> InternetMode = { InternetMode.OFF }
    private var sosActive: () -> Boolean = { false }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every task posted here runs on the main looper and is followed by sync(), so engine
     * callbacks delivered through `main` refresh `ui` without the engine calling back in.
     */
    private val main = Executor { work ->
        mainHandler.post {
            work.run()
            sync()
        }
    }
    /**
     * One thread runs engine work in submission order. It is a daemon, so a queued check never
     * keeps the process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "hop-update").apply { isDaemon = true }
    }

    private var store: UpdateStore? = null

    private val crypto by lazy { BouncyCastleCrypto() }
    @Volatile private var engine: UpdateEngine? = null
    private var play: PlayUpdates? = null

    /**
     * Locked so the foreground path and the background worker share one UpdateStore. Only the
     * application context is kept, so no activity is held.
     */
    fun store(context: Context): UpdateStore = synchronized(this) {
        store ?: UpdateStore(context.applicationContext).also { store = it }
    }

    fun init(
        context: Context,
        internetMode: () -> InternetMode,
        sosActive: () -> Boolean,
    ) {
        appContext = context.applicationContext
        this.internetMode = internetMode
        this.sosActive = sosActive

        val channel = InstallSource.channel(installer(appContext), false)
        // Play's update manager is only created for installs that came from Play.
        val manager = runCatching {
            if (channel == UpdateChannel.PLAY) AppUpdateManagerFactory.create(appContext) else null
        }.getOrNull()
        use(channel, manager) { WebsiteUpdates.fetch() }
        UpdateScheduler.sync(appContext, internetMode(), channel, store(appContext).state.value.automatic)
    }

    /** Builds a fresh engine for `channel`, replacing any previous Play binding. */
    private fun use(channel: UpdateChannel, manager: AppUpdateManager?, fetchManifest: () -> ByteArray?) {
        val (code, name) = version(appContext)
        val memory = store(appContext)
        // The old PlayUpdates is detached before it is replaced, so only the new one holds the
        // launcher.
        play?.detach()
        // Play's callbacks are posted straight to the main looper without the sync wrapper;
        // PlayUpdates is handed ::sync to re-project itself.
        play = manager?.let { m -> PlayUpdates(m, memory, Executor { mainHandler.post(it) }, sosActive, ::sync) }
        engine = UpdateEngine(
            channel = channel,
            currentCode = code,
            currentName = name,
            memory = memory,
            play = play,
            fetchManifest = fetchManifest,
            mode = { internetMode() },
            now = System::currentTimeMillis,
            io = io,
            main = main,
            keys = BuildTrust.updateKeys,
            verify = crypto::verify,
        )
        // If the activity got here first, the launcher was held until the engine existed: bind it now.
        launcher?.let { play?.attach(it) }
        sync()
    }

    /** Test hook; does nothing in this build. */
    fun debugUse(channel: UpdateChannel, manager: AppUpdateManager?, fetch: () -> ByteArray?) {
    }

    // ── Foreground API ──────────────────────────────────────────────────────────────────────────────

    /**
     * Hand over the result launcher only a foreground activity has; it is needed for the Play
     * update flow.
     */
    fun attach(activity: ComponentActivity) {
        // Before init() there is no context or engine, so the call is dropped and no launcher is
        // registered.
        if (!::appContext.isInitialized) return      // not initialised yet
        launcherOwner = activity
        // AndroidX only allows registerForActivityResult before the activity reaches STARTED, so
        // attach() belongs in onCreate.
        val l = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
            engine?.onFlowResult(r.resultCode)
            sync()
        }
        launcher = l
        play?.attach(l)
        sync()
    }

    fun detach(activity: ComponentActivity) {
        // Identity check, so a stale activity's detach() after a newer one attached leaves the
        // newer launcher in place.
        if (launcherOwner !== activity) return
        play?.detach()
        launcher = null
        launcherOwner = null
    }

    fun onForeground() {
        engine?.onForeground()
        sync()
    }

    fun checkNow() {
        // sync() runs once now, to show the check has started, and again when the check reports
        // back.
        engine?.check(CheckTrigger.MANUAL) { sync() }
        sync()
    }

    fun download(): Boolean = (engine?.download() == true).also { sync() }
    fun restart() { engine?.restart() }
    fun dismiss() { engine?.dismiss(); sync() }

    /** Stores the flag and makes the background timer follow it. */
    fun setAutomatic(on: Boolean) {
        engine?.setAutomatic(on)
        sync()
        // The scheduler gets `on` directly, not the stored flag, so it follows the new value even
        // when there is no engine.
        if (::appContext.isInitialized) UpdateScheduler.sync(appContext, internetMode(), channel(), on)
    }

    fun channel(): UpdateChannel = engine?.channel ?: UpdateChannel.NONE

    /** Re-schedules the background timer for the new internet mode. */
    fun internetModeChanged() {
        if (!::appContext.isInitialized) return
        UpdateScheduler.sync(appContext, internetMode(), channel(), store(appContext).state.value.automatic)
        sync()
    }

    /**
     * Hand off to a system page for a release that cannot be installed in place. `apk == false` opens
     * the release page from the UI state; `apk == true` opens the website release's URL. Both fall
     * back to `SITE_PAGE`.
     */
    fun openDownloadPage(context: Context, apk: Boolean = false): Boolean {
        val value = ui.value
        // For example, apk = true with no website release gives a null URL, and SITE_PAGE is
        // opened.
        val url = if (apk) value.website?.url else value.page
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url ?: SITE_PAGE))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    fun sync() {
        // Before init() there is no engine, so `ui` keeps its default UpdateUi().
        val current = engine ?: return
        current.refresh()
        _ui.value = current.ui.value
    }

    // ── Background worker ───────────────────────────────────────────────────────────────────────────

    /** One check with no UI behind it: inline executors and no Play binding. */
    internal fun backgroundEngine(context: Context, internetMode: () -> InternetMode): UpdateEngine {
        val app = context.applicationContext
        val (code, name) = version(app)
        // The inline executor runs work and callbacks on the calling thread, so the check
        // completes within the worker's own call.
        val inline = Executor { it.run() }
        return UpdateEngine(
            channel = InstallSource.channel(installer(app), false),
            currentCode = code,
            currentName = name,
            memory = store(app),
            play = null,
            fetchManifest = { WebsiteUpdates.fetch() },
            mode = internetMode,
            now = System::currentTimeMillis,
            io = inline,
            main = inline,
            keys = BuildTrust.updateKeys,
            verify = crypto::verify,
        )
    }

    // ── Plumbing ────────────────────────────────────────────────────────────────────────────────────

    fun installer(context: Context): String? = runCatching {
        val pm = context.packageManager
        // API 30 and later use getInstallSourceInfo; earlier versions use the deprecated call. Any
        // failure becomes a null installer.
        if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(context.packageName).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
    }.getOrNull()

    private fun version(context: Context): Pair<Int, String> = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        // If the package info cannot be read, the version falls back to 0 and "?".
        code to (info.versionName ?: "?")
    }.getOrDefault(0 to "?")
}
