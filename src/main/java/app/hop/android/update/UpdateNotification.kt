/*
 * Posts the "new HOP version" notification, which opens the Updates screen when tapped. post
 * returns early if Android 13+ withholds the permission. Otherwise it ensures the channel exists
 * and wraps a MainActivity intent carrying the open-updates extra in a PendingIntent. It then
 * notifies under the version code.
 */
package app.hop.android.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import app.hop.android.HopApplication
import app.hop.android.MainActivity
import app.hop.android.R
import app.hop.android.i18n.tr

/**
 * Powiadomienie „nowa wersja HOP" — stuknięcie otwiera Ty → Aktualizacje.
 * Bez uprawnienia POST_NOTIFICATIONS (Android 13+) cicho nie robi nic.
 */
object UpdateNotification {
    /**
     * Request code of the PendingIntent. With FLAG_UPDATE_CURRENT every post reuses one
     * PendingIntent and only refreshes its extras.
     */
    private const val ID = 7301
    /** Kanał powiadomień o aktualizacjach. */
    const val CHANNEL = "updates"
    /** Extra intencji: otwórz ekran Aktualizacji. */
    const val EXTRA_OPEN_UPDATES = "open_updates"

    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL, tr("Aktualizacje"), NotificationManager.IMPORTANCE_DEFAULT)
        channel.description =
            tr("Nowa wersja HOP — najwyżej jedno powiadomienie o każdej wersji (Ty → Aktualizacje).")
        manager.createNotificationChannel(channel)
    }

    /**
     * The code doubles as the notification id under the "update" tag. Reposting the same code
     * replaces that notification, while a higher code adds a separate one. A null name gives the
     * generic text.
     */
    fun post(app: HopApplication, code: Int, name: String?) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        createChannel(app)
        val intent = Intent(app, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the intent instead
            // of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_UPDATES, true)
            // The openToken is read when post runs. FLAG_UPDATE_CURRENT overwrites the token held
            // by an earlier PendingIntent.
            putExtra("hop_token", app.notifier.openToken)
        }
        val pending = PendingIntent.getActivity(
            app, ID, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = if (name != null) {
            tr("Wersja {0} jest gotowa do pobrania. Stuknij, aby zaktualizować.", name)
        } else {
            tr("Stuknij, aby zaktualizować HOP.")
        }
        val notification = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_hop)
            .setContentTitle(tr("Dostępna nowa wersja HOP"))
            .setContentText(text)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pending)
            .build()
        try {
            // setOnlyAlertOnce keeps a repost of the same code silent. The catch covers the
            // permission being revoked after the check above.
            NotificationManagerCompat.from(app).notify("update", code, notification)
        } catch (e: SecurityException) {
            // uprawnienie cofnięte w międzyczasie — pomijamy
        }
    }
}
