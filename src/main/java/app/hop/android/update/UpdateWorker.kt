/*
 * Checks in the background, via WorkManager, whether the Play in-app update API reports a newer
 * build, and posts a notification for it. The query runs inside an engine from UpdateCenter, whose
 * memory then supplies an optional version name.
 */
package app.hop.android.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.hop.android.HopApplication
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.requestAppUpdateInfo

/**
 * Background update checker: asks the update engine for a newer build
 * and posts a notification when one is available.
 */
class UpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Any other application type ends the job as a success, so nothing is checked or retried.
        val app = applicationContext as? HopApplication ?: return Result.success()
        val engine = UpdateCenter.backgroundEngine(app) {
            app.prefs.state.value.internetMode
        }
        // The lambda returns the available version code only when Play reports UPDATE_AVAILABLE. A
        // null result from backgroundCheck ends the job without a notification.
        val code = engine.backgroundCheck {
            val manager = AppUpdateManagerFactory.create(app)
            val info = manager.requestAppUpdateInfo()
            if (info.updateAvailability() ==
                UpdateAvailability.UPDATE_AVAILABLE
            ) {
                info.availableVersionCode()
            } else {
                null
            }
        } ?: return Result.success()
        val version = engine.memory.state.value.website?.versionName
        UpdateNotification.post(app, code, version)
        return Result.success()
    }
}
