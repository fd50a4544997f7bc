/*
 * Keeps a voice room's foreground service, notification and lock-screen media controls in step
 * with the live session in `voice.session`. `onStartCommand` first carries out any button action
 * in the intent. It then either stops the service when there is no session, or calls `apply` and
 * starts one collector that re-applies each later session value. `apply` rebuilds the
 * notification, recomputes the foreground types from `voice.serviceNeeds()`, and restarts the
 * foreground only when those types differ from the last ones accepted. Headset buttons reach
 * `voice` through the media session callback, and other code starts or stops the service through
 * `sync`.
 */
package app.hop.android.voice

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.hop.android.HopApplication
import app.hop.android.MainActivity
import app.hop.android.R
import app.hop.android.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps an open voice room running in the background and
 * hosts its notification and media controls.
 */
class VoiceRoomService : Service() {

    /**
     * Looked up through the application on every access, so the service keeps no reference of its
     * own to the voice controller.
     */
    private val voice: VoiceRooms get() = (application as HopApplication).real.voice
    /**
     * The collector and every `apply` call run on the main thread, and `onDestroy` cancels this
     * scope, which also ends the collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Null before `onCreate` and after `onDestroy`, and `updateMedia` returns early in that case.
     */
    private var media: MediaSession? = null
    /**
     * Guards against a second collector, because `onStartCommand` runs again for every
     * notification button and every `sync` call.
     */
    private var watch: Job? = null

    // The foreground-service types the OS last accepted; -1 until the first
    // successful startForeground.
    private var types: Int = -1

    override fun onCreate() {
        super.onCreate()
        // The media session puts the room on the lock screen and routes headset
        // buttons here.
        media = MediaSession(this, "HOP voice room").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPause() = headsetPause()
                override fun onPlay() = headsetPlay()
            })
            isActive = true
        }
    }

    // A headset button never leaves the room: a listener pauses playback, a host or
    // speaker turns the microphone off.
    private fun headsetPause() {
        // Presses that arrive with no live session are ignored.
        val s = voice.session.value ?: return
        if (!s.host && !s.speaker) voice.pause() else voice.setMicLive(false)
    }

    private fun headsetPlay() {
        val s = voice.session.value ?: return
        // For a host or speaker, play does nothing: their playback state offers only pause, and
        // the microphone is not switched back on here.
        if (!s.host && !s.speaker) voice.resume()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // `ACTION_SYNC` or a null intent matches no branch, so such a start only refreshes the
        // notification and media state below.
        when (intent?.action) {
            ACTION_MUTE -> voice.pause()
            ACTION_UNMUTE -> voice.resume()
            ACTION_MIC_ON -> voice.setMicLive(true)
            ACTION_MIC_OFF -> voice.setMicLive(false)
            ACTION_LEAVE -> voice.leave()
        }

        // Read after the action has run, so the check below sees whatever state that action left
        // behind.
        val session = voice.session.value
        if (session == null) {
            // With no live session (e.g. a stale notification tap), a service started
            // with startForegroundService still has to call startForeground once before
            // stopping, or the system kills the app.
            if (types < 0) {
                // A failure here is swallowed, because the service is about to stop anyway.
                runCatching {
                    ServiceCompat.startForeground(
                        this, ID, placeholder(),
                        VoiceServiceTypes.of(
                            Build.VERSION.SDK_INT,
                            VoiceRooms.ServiceNeeds(active = true, microphone = true, location = false),
                        ),
                    )
                }
            }
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs on every start command, not only the first one, so each button press posts fresh
        // state straight away.
        apply(session)

        if (watch == null) {
            watch = scope.launch {
                // Each emitted value re-applies the state, and a null value tears the service down
                // just as the no-session branch above does.
                voice.session.collect { s ->
                    if (s == null) {
                        ServiceCompat.stopForeground(this@VoiceRoomService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        apply(s)
                    }
                }
            }
        }
        // A room that has gone away should not be brought back by the system.
        return START_NOT_STICKY
    }

    /**
     * Reflects the session in the notification and the media session. The foreground
     * service is restarted only when its types change; otherwise the notification is
     * just posted again.
     */
    private fun apply(s: VoiceSessionUi) {
        // Built before the types are compared, so the same body goes to either `startForeground`
        // or `notify`.
        val body = notification(s)
        val needs = voice.serviceNeeds()
        val wanted = VoiceServiceTypes.of(Build.VERSION.SDK_INT, needs)

        // `types` starts at -1, so the first `apply` always calls `startForeground`. If the needs
        // later change, for example when location is added, `wanted` differs and the foreground is
        // restarted with the new types. If nothing changed, the notification is only reposted.
        if (wanted != types) {
            try {
                ServiceCompat.startForeground(this, ID, body, wanted)
                types = wanted
            } catch (e: Exception) {
                // Fall back to the microphone-only types.
                Log.w(TAG, "foreground types $wanted refused: $e")
                // If this call also fails, `types` keeps its old value, so the next `apply` tries
                // `wanted` again.
                val safe = VoiceServiceTypes.of(
                    Build.VERSION.SDK_INT,
                    VoiceRooms.ServiceNeeds(active = true, microphone = true, location = false),
                )
                runCatching {
                    ServiceCompat.startForeground(this, ID, body, safe)
                    types = safe
                }
            }
        } else {
            // Reposting under the same `ID` replaces the foreground notification in place without
            // restarting the service.
            runCatching {
                getSystemService(NotificationManager::class.java).notify(ID, body)
            }
        }
        updateMedia(s)
    }

    private fun updateMedia(s: VoiceSessionUi) {
        val session = media ?: return
        // A listener is playing for as long as the room is unpaused; a speaker stops
        // only when it turns the microphone off.
        val playing = if (s.host || s.speaker) s.mic == MicState.LIVE else s.paused == null
        // Hosts and speakers get only pause, matching `headsetPlay` ignoring them; listeners get
        // play, pause and toggle.
        val actions = if (s.host || s.speaker) {
            PlaybackState.ACTION_PAUSE
        } else {
            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE
        }
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(actions)
                .setState(
                    if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                    1f,
                )
                .build(),
        )
        session.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, s.roomName)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, line(s))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, tr("HOP · pokój głosowy"))
                .build(),
        )
    }

    /**
     * Each action gets its own request code (71–75), and `openApp` uses 70, so the buttons never
     * share one `PendingIntent`.
     */
    private fun pending(action: String, code: Int): PendingIntent =
        PendingIntent.getService(
            this, code,
            Intent(this, VoiceRoomService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Tapping the room takes you to the room, not to the last chat you opened. */
    private fun openApp(): PendingIntent {
        // The token is read again on every rebuild, and `FLAG_UPDATE_CURRENT` writes the new
        // extras into the existing `PendingIntent` with request code 70.
        val app = application as HopApplication
        val intent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_voice", true)
            .putExtra("hop_token", app.notifier.openToken)
        return PendingIntent.getActivity(
            this, 70, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun line(s: VoiceSessionUi) = VoiceNotification.line(s)

    private fun notification(s: VoiceSessionUi): Notification {
        // `VoiceNotification` decides which buttons appear for this session, and `compactIndices`
        // picks positions within that same list.
        val actions = VoiceNotification.actions(s)
        // Attaching the media session token lets the system link this notification to the
        // lock-screen controls set in `updateMedia`.
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_hop)
            .setContentTitle(s.roomName)
            .setContentText(line(s))
            .setSubText(if (s.host) tr("Twój pokój") else tr("Pokój głosowy"))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(openApp())
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(media?.sessionToken)
                    .setShowActionsInCompactView(*VoiceNotification.compactIndices(actions.size)),
            )

        // Buttons are added in the order `actions` lists them, which is the order the compact-view
        // indices refer to.
        for (action in actions) {
            builder.addAction(
                when (action) {
                    NotifAction.OPEN -> Notification.Action.Builder(null, tr("Otwórz"), openApp())
                    NotifAction.MUTE -> Notification.Action.Builder(null, tr("Wycisz"), pending(ACTION_MUTE, 73))
                    NotifAction.UNMUTE -> Notification.Action.Builder(null, tr("Włącz dźwięk"), pending(ACTION_UNMUTE, 74))
                    NotifAction.MIC_OFF -> Notification.Action.Builder(null, tr("Wycisz mikrofon"), pending(ACTION_MIC_OFF, 71))
                    NotifAction.MIC_ON -> Notification.Action.Builder(null, tr("Nadawaj"), pending(ACTION_MIC_ON, 72))
                    NotifAction.LEAVE -> Notification.Action.Builder(null, tr("Opuść"), pending(ACTION_LEAVE, 75))
                }.build(),
            )
        }
        return builder.build()
    }

    // A bare notification for starting the foreground service when there is no session.
    private fun placeholder(): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_hop)
        .setContentTitle(tr("Pokój głosowy"))
        .build()

    /**
     * The system calls this when the time limit for a foreground-service type runs out, and the
     * service then stops itself.
     */
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onDestroy() {
        // Cancelled first, so the collector cannot call `apply` against a media session that has
        // already been released.
        scope.cancel()
        media?.release()
        media = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "voice"
        const val CHANNEL_ALERTS = "voice_alerts"
        /**
         * The placeholder and the real notification share this `ID`, so `startForeground` and
         * `notify` always replace the same entry.
         */
        const val ID = 7

        private const val TAG = "HopVoiceService"
        private const val ACTION_SYNC = "app.hop.voice.SYNC"
        private const val ACTION_MUTE = "app.hop.voice.MUTE"
        private const val ACTION_UNMUTE = "app.hop.voice.UNMUTE"
        private const val ACTION_MIC_ON = "app.hop.voice.MIC_ON"
        private const val ACTION_MIC_OFF = "app.hop.voice.MIC_OFF"
        private const val ACTION_LEAVE = "app.hop.voice.LEAVE"

        /** Start or stop the service to match [running]. */
        fun sync(context: Context, running: Boolean) {
            // The `SYNC` action carries no button, so the resulting `onStartCommand` only starts
            // or refreshes the service.
            val intent = Intent(context, VoiceRoomService::class.java).setAction(ACTION_SYNC)
            if (running) {
                try {
                    // This call can throw when the system refuses a foreground start, for example
                    // while the app is in the background. The error is logged and the start is
                    // dropped.
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: Exception) {
                    Log.w(TAG, "cannot start the voice room service: $e")
                }
            } else {
                // Stopping does not go through `onStartCommand`, and `onDestroy` then cancels the
                // collector and releases the media session.
                context.stopService(Intent(context, VoiceRoomService::class.java))
            }
        }
    }
}
