package app.hop.android.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.hop.android.HopApplication
import app.hop.android.real.LinkRecovery

/**
 * Periodic alarm receiver: on each tick it re-syncs the mesh service and asks the link layer to recover.
 */
class Watchdog : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MeshService.sync(context)
        (context.applicationContext as HopApplication).real.recover(LinkRecovery.Trigger.WATCHDOG)
    }

    companion object {
        /**
         * The request code keeps the repeating alarm (0) and the one-shot restart (1) as separate
         * PendingIntents, so one never replaces or cancels the other.
         */
        private fun pending(context: Context, code: Int) = PendingIntent.getBroadcast(
            context, code, Intent(context, Watchdog::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        /** Schedules the repeating alarm, or cancels it when [enabled] is false. */
        fun schedule(context: Context, enabled: Boolean) {
            val alarms = context.getSystemService(AlarmManager::class.java)
            val intent = pending(context, 0)
            // The first tick is 15 minutes out, not immediate. Rescheduling with the same
            // PendingIntent replaces the earlier alarm instead of adding a second.
            if (enabled) {
                // Every 15 minutes.
                alarms.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 15 * 60_000L, 15 * 60_000L, intent,
                )
            } else {
                // Only the repeating alarm (code 0) is cancelled; a pending restartSoon alarm
                // still fires.
                alarms.cancel(intent)
            }
        }

        /** One-shot alarm that fires about two seconds from now. */
        fun restartSoon(context: Context) {
            // Allowed to fire while idle; calling again before it fires replaces the earlier
            // one-shot.
            context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 2_000,
                pending(context, 1),
            )
        }
    }
}
