/*
 * Wraps Play In-App Updates. query() fetches AppUpdateInfo, caches it in info, runs it through
 * PlayPolicy in apply() and publishes a Ui; the install listener registered by attach() feeds
 * download progress into the same Ui through onInstallState(). Play callbacks run on executor, and
 * set() calls onChange only when the Ui really changes. The kind of live flow is kept in
 * memory.playFlow so that resume() can query again after a restart. attach() and a successful
 * query must both come before any launch, because start() returns false without a launcher or
 * cached info.
 */
package app.hop.android.update

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.Executor
import kotlin.ranges.coerceIn

/** Thin Play In-App Updates wrapper. Apply rules stay pure in [PlayPolicy];
 *  this class only talks to Play and publishes state. The live flow is
 *  tracked in [UpdateMemory.playFlow]: 0 none, 1 flexible, 2 immediate. */
class PlayUpdates(
    private val manager: AppUpdateManager,
    private val memory: UpdateMemoryStore,
    private val executor: Executor,
    private val sosActive: () -> Boolean = { false },
    private val onChange: () -> Unit = {},
) {
    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
    private var info: AppUpdateInfo? = null
    // Version code whose immediate flow the user cancelled, passed to PlayPolicy on every apply;
    // it lives only in this instance and is 0 until a cancellation.
    private var immediateDeclinedCode = 0

    data class Ui(
        val stage: Stage = Stage.NONE,
        val availableCode: Int = 0,
        /** Flexible refused by Play → only "install now" is offered. */
        val immediateOnly: Boolean = false,
        val bytes: Long = 0,
        val total: Long = 0,
        val failed: Boolean = false,
    ) {
        /**
         * Null unless downloading with a known total, so a total of 0 never divides. For example
         * 50 of 200 bytes gives 0.25, and bytes above the total clamp to 1.
         */
        val progress: Float? get() = if (stage == Stage.DOWNLOADING && total > 0)
            (bytes.toFloat() / total).coerceIn(0f, 1f) else null
    }
    enum class Stage { NONE, AVAILABLE, DOWNLOADING, READY }

    // Written from executor callbacks and user calls, and replaced only through set(); @Volatile
    // makes each new value visible to readers on other threads.
    @Volatile var ui: Ui = Ui(); private set

    // Moves each install-state report onto executor, where Play task results are also handled.
    private val listener = InstallStateUpdatedListener { s ->
        executor.execute {
            onInstallState(s.installStatus(), s.bytesDownloaded(), s.totalBytesToDownload())
        }
    }

    /** Register listener + result launcher. */
    fun attach(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        this.launcher = launcher
        manager.registerListener(listener)
    }
    // After this, start() fails until attach() is called again, because the launcher is cleared.
    fun detach() {
        manager.unregisterListener(listener)
        launcher = null
    }

    /** Query Play and apply the policy. */
    fun query(onDone: (Outcome) -> Unit = {}) {
        // The appUpdateInfo getter may throw; that is reported as Failed at once, since there is
        // no task to listen on.
        val task = runCatching { manager.appUpdateInfo }.getOrElse {
            onDone(Outcome.Failed)
            return
        }
        task
            .addOnSuccessListener(executor) { i ->
                info = i
                val action = apply(i)
                // Any action except NONE counts as Available, including SHOW_DOWNLOADING and
                // SHOW_READY.
                onDone(
                    if (action == PlayAction.NONE) Outcome.UpToDate
                    else Outcome.Available(i.availableVersionCode()),
                )
            }
            .addOnFailureListener(executor) { onDone(Outcome.Failed) }
    }

    /** A persisted live flow re-queries to restore its UI. */
    fun resume() {
        // Only a persisted flow marker triggers a query, which lets the policy rebuild the Ui
        // after the process restarts.
        if (memory.state.value.playFlow != UpdateMemory.FLOW_NONE) query()
    }

    /** User asked to download. Returns false if the flow could not be launched. */
    fun download(): Boolean = start(
        if (ui.immediateOnly) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE,
    )
    /** User asked to install a downloaded flexible update. */
    fun complete() {
        // Failures are swallowed; success shows up only through the listener's INSTALLED state.
        runCatching { manager.completeUpdate() }
    }
    /** Activity result callback for the Play flow. */
    fun onFlowResult(resultCode: Int) {
        if (resultCode != Activity.RESULT_OK) {
            // Cancelled flow: clear the flow marker, and remember an
            // immediate refusal.
            if (memory.state.value.playFlow == UpdateMemory.FLOW_IMMEDIATE)
                // Recorded before the next line clears playFlow, because that check reads the
                // marker.
                immediateDeclinedCode = ui.availableCode
            memory.update { it.copy(playFlow = UpdateMemory.FLOW_NONE) }
            // Fetches fresh info for a retry through download(). It is asynchronous, so the
            // immediateOnly check below may still read the older cached info.
            refreshInfo()
            // READY is kept. When availableCode is 0 nothing was offered, so the Ui stays as it
            // is; null info yields immediateOnly false.
            if (ui.stage != Stage.READY && ui.availableCode > 0)
                set(ui.copy(stage = Stage.AVAILABLE, immediateOnly = info?.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) == false))
        }
    }

    /** Runs the Play state through [PlayPolicy] and publishes the resulting UI. */
    private fun apply(i: AppUpdateInfo): PlayAction {
        val play = toPlayInfo(i)
        val action = PlayPolicy.action(
            info = play,
            sosActive = sosActive(),
            immediateDeclinedCode = immediateDeclinedCode,
            immediateStarted = memory.state.value.playFlow == UpdateMemory.FLOW_IMMEDIATE,
        )
        val code = i.availableVersionCode()
        when (action) {
            PlayAction.NONE -> {
                set(Ui())
                // Clearing the marker stops resume() from querying again for a flow that no longer
                // applies.
                memory.update { it.copy(playFlow = UpdateMemory.FLOW_NONE) }
            }
            PlayAction.OFFER_FLEXIBLE -> set(Ui(Stage.AVAILABLE, code))
            PlayAction.OFFER_IMMEDIATE -> set(Ui(Stage.AVAILABLE, code, immediateOnly = true))
            // The offer is published before launching, so a failed or cancelled launch still
            // leaves something the user can start. The Ui is immediate-only just when Play
            // disallows flexible.
            PlayAction.START_IMMEDIATE -> {
                set(Ui(Stage.AVAILABLE, code, immediateOnly = !play.flexibleAllowed))
                start(AppUpdateType.IMMEDIATE)
            }
            // The Ui is left as it is; the interrupted immediate flow is relaunched.
            PlayAction.RESUME_IMMEDIATE -> start(AppUpdateType.IMMEDIATE)
            PlayAction.SHOW_DOWNLOADING -> set(
                Ui(Stage.DOWNLOADING, code, bytes = i.bytesDownloaded(), total = i.totalBytesToDownload()),
            )
            PlayAction.SHOW_READY -> set(Ui(Stage.READY, code))
        }
        return action
    }

    private fun start(updateType: Int): Boolean {
        val i = info ?: return false
        val l = launcher ?: return false
        // startUpdateFlowForResult returns a Boolean; any exception counts as false.
        val ok = runCatching {
            manager.startUpdateFlowForResult(i, l, AppUpdateOptions.newBuilder(updateType).build())
        }.getOrDefault(false)
        if (ok) {
            // The marker is written only after a successful launch, so resume() never chases a
            // flow that did not start.
            memory.update {
                it.copy(
                    playFlow = if (updateType == AppUpdateType.IMMEDIATE) UpdateMemory.FLOW_IMMEDIATE else UpdateMemory.FLOW_FLEXIBLE,
                )
            }
        }
        return ok
    }

    private fun onInstallState(status: Int, bytes: Long, total: Long) {
        when (status) {
            InstallStatus.PENDING, InstallStatus.DOWNLOADING ->
                set(ui.copy(stage = Stage.DOWNLOADING, bytes = bytes, total = total, failed = false))
            InstallStatus.DOWNLOADED -> set(ui.copy(stage = Stage.READY, failed = false))
            // Installing keeps the current Ui; INSTALLED resets it afterwards.
            InstallStatus.INSTALLING -> Unit
            // Only FAILED sets failed. For example, CANCELED with availableCode 123 goes back to
            // AVAILABLE with failed false and zero progress.
            InstallStatus.FAILED, InstallStatus.CANCELED -> {
                memory.update { it.copy(playFlow = UpdateMemory.FLOW_NONE) }
                refreshInfo()
                set(
                    ui.copy(
                        stage = if (ui.availableCode > 0) Stage.AVAILABLE else Stage.NONE,
                        bytes = 0,
                        total = 0,
                        failed = status == InstallStatus.FAILED,
                    ),
                )
            }
            InstallStatus.INSTALLED -> {
                memory.update { it.copy(playFlow = UpdateMemory.FLOW_NONE) }
                set(Ui())
            }
        }
    }

    /** Fetches a fresh AppUpdateInfo for a later launch without re-applying the policy. */
    private fun refreshInfo() {
        // Fire-and-forget: a throw or a task failure leaves the previous info in place.
        runCatching { manager.appUpdateInfo }.getOrNull()
            ?.addOnSuccessListener(executor) { info = it }
    }

    private fun set(next: Ui) {
        // Data class equality stops repeated identical progress reports from calling onChange
        // again.
        if (next == ui) return
        ui = next
        onChange()
    }

    // Result handed to query's onDone; Available carries Play's available version code.
    sealed interface Outcome {
        data object UpToDate : Outcome
        data object Failed : Outcome
        data class Available(val code: Int) : Outcome
    }

    // Pure mapping from Play's int constants to PlayInfo enums. Unrecognised availability maps to
    // UNKNOWN and unrecognised install status to NONE, so PlayPolicy never sees raw codes.
    companion object {
        /** Raw Play state → [PlayInfo]. */
        fun toPlayInfo(i: AppUpdateInfo): PlayInfo = PlayInfo(
            availability = when (i.updateAvailability()) {
                UpdateAvailability.UPDATE_AVAILABLE -> PlayInfo.Availability.AVAILABLE
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                    PlayInfo.Availability.IN_PROGRESS
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> PlayInfo.Availability.NOT_AVAILABLE
                else -> PlayInfo.Availability.UNKNOWN
            },
            availableCode = i.availableVersionCode(),
            priority = i.updatePriority(),
            flexibleAllowed = i.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
            immediateAllowed = i.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
            install = when (i.installStatus()) {
                InstallStatus.PENDING -> PlayInfo.InstallProgress.PENDING
                InstallStatus.DOWNLOADING -> PlayInfo.InstallProgress.DOWNLOADING
                InstallStatus.DOWNLOADED -> PlayInfo.InstallProgress.DOWNLOADED
                InstallStatus.INSTALLING -> PlayInfo.InstallProgress.INSTALLING
                InstallStatus.FAILED -> PlayInfo.InstallProgress.FAILED
                InstallStatus.CANCELED -> PlayInfo.InstallProgress.CANCELED
                else -> PlayInfo.InstallProgress.NONE
            },
        )
    }
}
