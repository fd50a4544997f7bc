/*
 * Builds and posts the app's notifications. post takes the channel from channelOf, uses the
 * notification's key as the tag and idOf(kind) as the id, and gets its content intent from open,
 * which carries openToken. cancelChat removes a chat's notifications by that same tag and id.
 * serviceNotification builds the ongoing notification that notifyService later replaces under
 * SERVICE_ID. Every post passes through allowed and then notify, so a missing or withdrawn
 * permission drops the notification instead of throwing.
 */
package app.hop.android.service

import android.Manifest
import android.app.Notification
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
import app.hop.android.MainActivity
import app.hop.android.R
import app.hop.android.i18n.tr
import app.hop.android.real.HopNotification
import java.security.SecureRandom

/**
 * Posts the app's notifications: one channel per [HopNotification.Kind], and the ongoing
 * notification of [MeshService].
 */
class Notifier(context: Context) {
    /**
     * Only the application context is kept, so a Notifier built from an Activity does not hold on
     * to that Activity.
     */
    private val context = context.applicationContext

    /**
     * Secret carried by every content intent and checked by [OpenTarget.parse]. It is kept in
     * private prefs because pending intents outlive the process.
     */
    val openToken: String by lazy {
        val prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The token is created on the first read and reused after that. 16 random bytes become 32
        // lowercase hex characters, two per byte (0x0a gives "0a"). apply() writes in the
        // background, but the value is already in memory for this process.
        prefs.getString(KEY_TOKEN, null) ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
            .also { prefs.edit().putString(KEY_TOKEN, it).apply() }
    }

    /** Creates (or renames, after a language change) every channel. */
    fun createChannels() {
        // With no NotificationManager, no channels are made and nothing fails.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channels = listOf(
            NotificationChannel(MESSAGES, tr("Wiadomości"), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(REQUESTS, tr("Prośby o kontakt"), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(SOS, tr("Alarmy SOS"), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CONNECTIONS, tr("Nowe znajomości"), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(VOICE, tr("Pokój głosowy"), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(VOICE_ALERTS, tr("Zmiany w pokoju głosowym"), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(NEARBY, tr("Znajomi w pobliżu"), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(SERVICE, tr("Działanie w tle"), NotificationManager.IMPORTANCE_LOW),
        )
        // Calling this again with the same ids updates the names. An app cannot change a channel's
        // importance once the channel exists, so the importances here only count when a channel is
        // first created.
        manager.createNotificationChannels(channels)
    }

    /**
     * Posts one notification for [n]. A later post with the same key and kind replaces it, because
     * the key is the tag and the kind picks the id.
     */
    fun post(n: HopNotification) {
        if (!allowed()) return
        // Only an SOS whose contactOrPrivate flag is set gets maximum priority. Priority is used
        // where there are no channels; with channels, the channel's importance applies instead.
        val urgent = n.kind == HopNotification.Kind.SOS && n.contactOrPrivate
        val notification = NotificationCompat.Builder(context, channelOf(n.kind))
            .setSmallIcon(R.drawable.ic_stat_hop)
            .setContentTitle(n.title)
            .setContentText(n.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(n.text))
            .setAutoCancel(true)
            .setCategory(if (n.kind == HopNotification.Kind.SOS) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(if (urgent) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(open(n))
            .build()
        // Since the id comes from the kind, one chat can show one notification per kind at the
        // same time.
        notify(n.key, idOf(n.kind), notification)
    }

    /** Removes the notifications that belong to the chat with [peer]. */
    fun cancelChat(peer: String) {
        val manager = NotificationManagerCompat.from(context)
        // Uses the same tag and id as post, for every kind except SOS, so SOS alerts stay up when
        // the chat is cleared.
        for (kind in HopNotification.Kind.entries) if (kind != HopNotification.Kind.SOS) manager.cancel(peer, idOf(kind))
    }

    /** The ongoing notification of the background service, with its "Stop" action. */
    fun serviceNotification(direct: Int, reachable: Int, queued: Int, stop: PendingIntent, sosTracking: Boolean): Notification {
        // While SOS tracking is on, the text shows the tracking notice instead of the counters.
        val text = if (sosTracking) {
            tr("Udostępniasz lokalizację SOS")
        } else {
            tr("{0} w zasięgu · {1} osiągalnych · {2} w kolejce", direct, reachable, queued)
        }
        // setOnlyAlertOnce lets notifyService refresh the counters without a sound or vibration
        // each time.
        return NotificationCompat.Builder(context, SERVICE)
            .setSmallIcon(R.drawable.ic_stat_hop)
            .setContentTitle(tr("HOP działa w tle"))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(activity(0, Intent(context, MainActivity::class.java)))
            .addAction(0, tr("Zatrzymaj"), stop)
            .build()
    }

    /** Re-posts the service notification under the id MeshService started with. */
    fun notifyService(n: Notification) {
        if (!allowed()) return
        // A null tag with SERVICE_ID points at the notification the service started with, so it is
        // updated in place.
        notify(null, SERVICE_ID, n)
    }

    private fun open(n: HopNotification): PendingIntent {
        // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing MainActivity instead
        // of stacking a new one.
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("hop_token", openToken)
        // The extra that is set tells MainActivity what to open. For the other kinds, the key is
        // passed as the chat to open.
        when (n.kind) {
            HopNotification.Kind.SOS -> intent.putExtra("open_sos", true)
            HopNotification.Kind.VOICE -> intent.putExtra("open_voice", true)
            else -> intent.putExtra("open_chat", n.key)
        }
        // Pending intents that differ only in their extras count as the same one. A request code
        // built from kind and key keeps each notification's extras from being overwritten by
        // another's under FLAG_UPDATE_CURRENT.
        return activity("${n.kind}:${n.key}".hashCode(), intent)
    }

    /**
     * FLAG_IMMUTABLE states mutability explicitly, which Android 12 and later require.
     * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
     */
    private fun activity(code: Int, intent: Intent): PendingIntent = PendingIntent.getActivity(
        context, code, intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Without POST_NOTIFICATIONS (Android 13+) nothing is posted. */
    private fun allowed(): Boolean = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * If the permission is taken away between allowed() and this call, the SecurityException is
     * caught and the notification is dropped.
     */
    private fun notify(tag: String?, id: Int, n: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(tag, id, n)
        } catch (e: SecurityException) {
            // permission withdrawn meanwhile
        }
    }

    companion object {
        /**
         * The system stores channels by these ids. A changed id makes a new channel, and the old
         * one keeps the user's settings.
         */
        const val MESSAGES = "messages"
        const val REQUESTS = "requests"
        const val SOS = "sos"
        const val CONNECTIONS = "connections"
        /** The ongoing voice-room channel (VoiceRoomService.CHANNEL). */
        const val VOICE = "voice"
        const val VOICE_ALERTS = "voice_alerts"
        const val NEARBY = "nearby"
        const val SERVICE = "service"
        /** MeshService's startForeground id. */
        const val SERVICE_ID = 1

        private const val PREFS = "hop_notify"
        private const val KEY_TOKEN = "open_token"

        /**
         * A VOICE notification goes to VOICE_ALERTS, not to VOICE, which holds the ongoing
         * voice-room notification.
         */
        fun channelOf(kind: HopNotification.Kind): String = when (kind) {
            HopNotification.Kind.MESSAGE -> MESSAGES
            HopNotification.Kind.REQUEST -> REQUESTS
            HopNotification.Kind.SOS -> SOS
            HopNotification.Kind.CONNECTED -> CONNECTIONS
            HopNotification.Kind.VOICE -> VOICE_ALERTS
            HopNotification.Kind.NEARBY -> NEARBY
        }

        /**
         * Ids start at 100, so none of them equals SERVICE_ID; a kind with ordinal 2 gets 102.
         * Reordering the enum changes the ids, and notifications already shown would then no
         * longer match cancelChat.
         */
        private fun idOf(kind: HopNotification.Kind): Int = 100 + kind.ordinal
    }
}
