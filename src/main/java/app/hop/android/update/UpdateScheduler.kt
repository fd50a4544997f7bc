/*
 * Keeps one unique periodic WorkManager job for UpdateWorker in step with
 * UpdatePolicy.backgroundWanted. sync cancels the job when background checks are unwanted and
 * enqueues it otherwise, so it must be called again after mode, channel or the automatic switch
 * changes.
 */
package app.hop.android.update

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import app.hop.android.InternetMode

import java.util.concurrent.TimeUnit

/** Cykliczne sprawdzanie w tle — zaplanowane tylko gdy [UpdatePolicy.backgroundWanted],
 *  w przeciwnym razie anulowane. */
object UpdateScheduler {
    private const val WORK = "hop-update-check"

    fun sync(context: Context, mode: InternetMode, channel: UpdateChannel, automatic: Boolean) {
        // If WorkManager cannot be obtained, sync does nothing.
        val wm = runCatching { WorkManager.getInstance(context) }.getOrNull() ?: return  // test/błąd
        if (!UpdatePolicy.backgroundWanted(mode, channel, automatic)) {
            wm.cancelUniqueWork(WORK)
            return
        }
        // Both the period and the first delay are 24 h, so the first run comes a day after
        // scheduling. Under KEEP, these values never reach an already queued job.
        val request = PeriodicWorkRequestBuilder<UpdateWorker>(24, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .setInitialDelay(24, TimeUnit.HOURS)
            .build()
        // KEEP: istniejący harmonogram zostaje nietknięty.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
