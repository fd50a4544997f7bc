package app.hop.android

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.hop.android.data.HopDatabase
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.lock.AppLockTimer
import app.hop.android.lock.LockedNotifications
import app.hop.android.model.HopController
import app.hop.android.push.PushManager
import app.hop.android.real.LinkRecovery
import app.hop.android.real.RealController
import app.hop.android.service.Notifier
import app.hop.android.update.UpdateCenter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide singletons. Live control is owned by [real].
 */
class HopApplication : Application() {
    /**
     * The first access loads every preference from disk. onCreate touches it first, through the
     * language lookup.
     */
    val prefs: AppPrefs by lazy { AppPrefs(this) }

    /** Push handling; created lazily and started from [onCreate]. */
    val push: PushManager by lazy { PushManager(this) }

    /** System notifier; its channels are created on first use. */
    val notifier: Notifier by lazy {
        Notifier(this).apply {
            // Channels are created before the notifier is handed out, so every post finds its
            // channel.
            createChannels()
        }
    }

    /**
     * The app's single real controller.
     *
     * Lock privacy: every notification it posts goes through
     * [LockedNotifications.redact] against the live app-lock preference, so
     * while the app is locked only generic text reaches the tray.
     */
    val real: RealController by lazy {
        // The database is passed as a factory. It is not opened here.
        val controller = RealController(
            this,
            prefs,
            { HopDatabase.open(this) },
        )
        // appLock and the tr() texts are read on each post. A lock toggle or language change
        // applies to the next notification.
        controller.notifier = { notification ->
            notifier.post(
                LockedNotifications.redact(
                    notification,
                    prefs.state.value.appLock,
                    tr("Nowa wiadomość"),
                    tr("Kontakt potrzebuje pomocy. Odblokuj HOP, aby zobaczyć."),
                    tr("Nowa znajomość w HOP"),
                    tr("Zmiana w pokoju głosowym"),
                    tr("Znajomy jest w pobliżu"),
                ),
            )
        }
        controller
    }

    /** Pending navigation requests waiting for the UI to pick them up. */
    val pendingOpen = MutableStateFlow<String?>(null)
    val pendingLink = MutableStateFlow<String?>(null)
    val pendingRoomLink = MutableStateFlow<String?>(null)

    /** App-lock timer; the derived lock state is published through [locked]. */
    val lockTimer = AppLockTimer()
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked

    /**
     * I18n is initialized first, before push and update setup run.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialize i18n from the persisted choice.
        I18n.init(assets, prefs.state.value.language)
        push.start()
        // In-app update discovery, given the persisted internet mode and
        // whether our own SOS is active.
        UpdateCenter.init(
            this,
            { prefs.state.value.internetMode },
            {
                val mySos = real.state.value.mySos
                // Our own SOS counts as active only when it exists and has not been cancelled.
                mySos != null && mySos.cancelledAtSec == null
            },
        )

        // Route the foreground signal into the engine: LinkRecovery decides
        // whether reconnect work is actually due.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // This runs on every process return to the foreground. Accessing real creates the
                // controller if needed, but does not call start().
                real.recover(LinkRecovery.Trigger.FOREGROUND)
            }
        })
    }

    /**
     * Recomputes the app-lock state and pushes it into the controller and
     * the UI flow.
     */
    fun syncLock() {
        // The UI is locked only when the timer says locked and the app-lock preference is on.
        // Turning the preference off unlocks on the next sync.
        val lockedNow = lockTimer.locked && prefs.state.value.appLock
        // The controller is updated before the UI flow publishes the new value.
        real.uiLocked = lockedNow
        _locked.value = lockedNow
    }

    /** The live controller every screen's state + actions flow through. */
    fun controller(): HopController {
        // start() is called on every request. Going through real alone does not start the
        // controller.
        real.start()
        return real
    }
}
