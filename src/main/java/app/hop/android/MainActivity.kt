package app.hop.android

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import app.hop.android.debug.DebugHooks
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.lock.BiometricGate
import app.hop.android.model.Draft
import app.hop.android.service.MeshService
import app.hop.android.service.OpenTarget
import app.hop.android.ui.HopApp
import app.hop.android.ui.components.LocalPartnerLogos
import app.hop.android.ui.screens.LockScreen
import app.hop.android.ui.theme.HopTheme
import app.hop.android.update.UpdateCenter
import app.hop.android.update.UpdateNotification
import app.hop.android.verify.ContactLink
import app.hop.core.voice.RoomLink
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Jediná Activity — celé UI je v Compose.
 * Zodpovídá za:
 *  - edge-to-edge se styly systémových lišt podle motivu,
 *  - zámek appky (skrytí náhledu v recents, odemčení ověřením uživatele),
 *  - synchronizaci [MeshService] s nastavením,
 *  - předání cílů z notifikací a odkazů do Compose (`pendingOpen`, `pendingLink`).
 */
class MainActivity : FragmentActivity() {

    private val app get() = application as HopApplication

    // Whether the Activity is stopped; passed to the lock timer when authentication ends.
    private var stopped = false
    // True when the device has no secure screen lock, so the user can't be authenticated.
    private val noScreenLock = MutableStateFlow(false)

    /** Ověří uživatele přes [BiometricGate]; výsledek předá do [onResult]. */
    fun authenticate(title: String, subtitle: String?, onResult: (Boolean) -> Unit) {
        // The lock timer is told that authentication is in progress
        app.lockTimer.authenticationStarted()
        BiometricGate.authenticate(this, title, subtitle) { ok ->
            app.lockTimer.authenticationEnded(ok, stopped)
            // A failed prompt may mean the screen lock was removed meanwhile. Re-checking lets
            // LockScreen offer forceUnlock and remove instead of a prompt that cannot succeed.
            if (!ok) noScreenLock.value = !BiometricGate.deviceSecure(this)
            onResult(ok)
        }
    }

    /** Odemknout appku ověřením uživatele. Bez zabezpečeného zámku zařízení jen nastaví
     *  [noScreenLock]. */
    internal fun unlock() {
        // Without a secure device lock the user cannot be authenticated, so the flag switches
        // LockScreen to its fallback.
        if (!BiometricGate.deviceSecure(this)) {
            noScreenLock.value = true; return
        }
        authenticate(tr("Odblokuj HOP"), null) { ok ->
            if (ok) {
                app.lockTimer.unlock()
                app.syncLock()
            }
        }
    }

    /** Vypnutí zámku appky, když zařízení nemá zabezpečený zámek obrazovky.
     *  Má‑li ho, jen shodí příznak [noScreenLock]. */
    internal fun turnLockOff() {
        // If the device is secure again, the app lock stays on and only the fallback flag is
        // cleared.
        if (BiometricGate.deviceSecure(this)) noScreenLock.value = false
        else {
            app.prefs.update { it.copy(appLock = false) }
            app.lockTimer.deviceUnsecured()
            app.syncLock()
            noScreenLock.value = false
        }
    }

    // Od API 33 stačí vypnout snímek pro recents, dříve FLAG_SECURE
    internal fun hideFromRecents(hide: Boolean) {
        if (Build.VERSION.SDK_INT >= 33) {
            setRecentsScreenshotEnabled(!hide)
        } else {
            if (hide) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Styl systémových lišt podle motivu z nastavení
        applySystemBars(app.prefs.state.value.darkTheme)
        UpdateCenter.attach(this)
        // A restored state means this intent was already handled before recreation, so only a
        // fresh start handles it.
        if (savedInstanceState == null) handle(intent)
        setContent {
            val prefsState by app.prefs.state.collectAsState()
            // remember keeps a single controller for the lifetime of this composition.
            val controller = remember { app.controller() }
            val core by controller.state.collectAsState()

            LaunchedEffect(prefsState.darkTheme) { applySystemBars(prefsState.darkTheme) }

            // Jazyk: přepnout překlady a znovu vytvořit kanály notifikací
            LaunchedEffect(prefsState.language) { I18n.apply(prefsState.language) ; app.notifier.createChannels() }
            // Sync the mesh service with onboarding and background settings
            LaunchedEffect(prefsState.onboarded, prefsState.background) { MeshService.sync(this@MainActivity) }
            // Zámek appky: skrýt náhled v recents a synchronizovat stav zámku
            LaunchedEffect(prefsState.appLock) {
                hideFromRecents(prefsState.appLock)
                app.syncLock()
            }
            // Change of the internet mode is reported to the UpdateCenter
            LaunchedEffect(prefsState.internetMode) { UpdateCenter.internetModeChanged() }

            val locked by app.locked.collectAsState()


            HopTheme(
                darkTheme = prefsState.darkTheme,
                highContrast = prefsState.highContrast,
                reducedMotion = prefsState.reducedMotion,
                batterySaver = core.settings.battery.name == "BATTERY_SAVER",
            ) {
                // Po změně jazyka se přeskládá celý strom (I18n.lang v klíči).
                key(I18n.lang) {
                    if (locked) {
                        LockScreen(controller, app.prefs, onUnlock = this@MainActivity::unlock, noDeviceLock = noScreenLock.collectAsState().value,
                            onDisableAppLock = this@MainActivity::turnLockOff)
                    } else {
                        // Nasazení HopApp
                        CompositionLocalProvider(LocalPartnerLogos provides { h -> controller.partnerLogo(h) ?: ByteArray(0) }) {
                        HopApp(controller, app.prefs, app.pendingOpen, app.pendingLink, app.push, app.pendingRoomLink)
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled first and then stored, so getIntent() afterwards returns it
        // with its data and extras already stripped.
        handle(intent)
        setIntent(intent)
    }

    /**
     * Kontaktní odkaz — předat do Compose (`pendingLink`) a data z intentu odebrat,
     * aby se při opětovném zpracování téhož intentu neotevřel znovu.
     */
    private fun handleLink(i: Intent) {
        // Odkaz na hlasovou místnost sem nepatří — data se z intentu jen odeberou
        val data = i.dataString
        // Room links are consumed here without being parsed as contact links, and their data is
        // cleared so they do nothing when the intent is handled again. Strings over 3200
        // characters are never treated as room links.
        if (i.action == Intent.ACTION_VIEW && data != null &&
            data.length <= RoomLink.MAX_LENGTH && RoomLink.looksLikeRoomLink(data)) {
            i.data = null
            return
        }
        val link = ContactLink.fromIntent(i.action, data) ?: return
        app.pendingLink.value = link
        i.data = null
    }

    /** Přímý vstup (notifikace / zkratka / odkaz) — předá cíl do Compose a **odebere** extra,
     * aby se při opětovném zpracování intentu cíl neotevíral znovu. */
    private fun handle(i: Intent?) {
        // A null intent is ignored entirely.
        handleLink(i ?: return)
        // Ladicí háčky, viz [DebugHooks]
        DebugHooks.handle(app, i)
        // Tests the FLAG_DEBUGGABLE bit of the installed application, not a build constant.
        val isDebug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The token from the intent is compared with the notifier's openToken. A null result means
        // nothing is opened.
        val nav = OpenTarget.parse(
            openChat = i.getStringExtra("open_chat"),
            openSos = i.hasExtra("open_sos"),
            token = i.getStringExtra("hop_token"),
            expected = app.notifier.openToken,
            debuggable = isDebug,
            openVoice = i.hasExtra("open_voice"),
            openUpdates = i.hasExtra(UpdateNotification.EXTRA_OPEN_UPDATES),
        )
        when (nav) {
            is OpenTarget.Chat -> { app.pendingOpen.value = nav.peer; app.notifier.cancelChat(nav.peer) }
            OpenTarget.Sos -> app.pendingOpen.value = "sos"
            OpenTarget.Voice -> app.pendingOpen.value = "voice"
            OpenTarget.Updates -> app.pendingOpen.value = "updates"
            null -> {}
        }
        // Text z extra `shot_say` se odešle přímo jen v debug buildu a jen pro cíl chatu.
        val say = i.getStringExtra("shot_say")
        if (isDebug && nav is OpenTarget.Chat && say != null) app.controller().send(nav.peer, Draft(say))
        // All handled extras are removed, including shot_say, so a repeated intent neither
        // navigates again nor sends again.
        listOf("open_chat", "open_sos", "open_voice", "open_updates",
            "hop_token", "shot_say").forEach { i.removeExtra(it) }
    }

    override fun onResume() {
        super.onResume()
        UpdateCenter.onForeground()
        app.real.permissionsChanged()
    }

    override fun onDestroy() {
        UpdateCenter.detach(this); super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        stopped = false
        // Re-checked on every start because the screen lock can be changed in system settings
        // while the app is in the background.
        noScreenLock.value = !BiometricGate.deviceSecure(this)
        // Časovač zámku: návrat do popředí
        val prefs = app.prefs.state.value
        // The grace period is converted to milliseconds to match elapsedRealtime, e.g. 30 s
        // becomes 30000 ms. That clock keeps counting during deep sleep and ignores wall-clock
        // changes.
        app.lockTimer.onForeground(prefs.appLock, prefs.lockGraceSec * 1000L, SystemClock.elapsedRealtime())
        app.syncLock()
        app.real.uiVisible = true
    }

    override fun onStop() {
        app.real.uiVisible = false
        stopped = true
        // Při změně konfigurace se časovač zámku nespouští.
        if (!isChangingConfigurations) app.lockTimer.onBackground(SystemClock.elapsedRealtime())
        super.onStop()
    }

    // Styl systémových lišt (edge-to-edge) pro světlý/tmavý motiv
    private fun applySystemBars(dark: Boolean) {
        val s = when {
            // The dark style draws light icons. The light style takes transparent scrims for both
            // the light and the dark case.
            dark -> SystemBarStyle.dark(Color.TRANSPARENT)
            else -> SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        enableEdgeToEdge(statusBarStyle = s, navigationBarStyle = s)
    }
}
