package app.hop.android.push

import android.util.Log
import app.hop.android.HopApplication
import app.hop.android.InternetMode
import app.hop.android.service.MeshService
import app.hop.core.protocol.PushRegisterPayload
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages FCM push: fetches the token while push is wanted, hands the registration
 * (or its removal) to the core, and raises an offer to enable push when the internet
 * mode changes to ALWAYS.
 */
class PushManager(internal val app: HopApplication) {

  private val scope = CoroutineScope(
    SupervisorJob() + Dispatchers.Default +
      CoroutineExceptionHandler { _, t -> Log.w(TAG, "push task failed", t) },
  )

  val configured: Boolean get() = FcmSetup.configured

  // Checked once per process.
  val playServices: Boolean by lazy { configured && FcmSetup.playServices(app) }

  @Volatile private var token: String? = null

  private var handed: PushRegisterPayload? = null

  /**
   * Serialises apply, so the token fetch and hand never interleave.
   */
  private val lock = Mutex()

  private var started = false

  /** Whether FCM is configured and Play Services are present. */
  val available: Boolean get() = configured && playServices

  /** Initialise FCM (if push is enabled), observe the preferences, and deliver the token — runs only once. */
  fun start() {
    if (started) return
    started = true
    if (app.prefs.state.value.pushEnabled && configured) FcmSetup.init(app)

    // Raise the offer when PushPolicy allows it; leaving ALWAYS or enabling push withdraws it.
    scope.launch {
      var prevMode: InternetMode? = null
      // pushMayBeRegistered is unused in collect but kept in the triple so that a change to it
      // alone still reruns apply.
      app.prefs.state
        .map { Triple(it.pushEnabled, it.internetMode, it.pushMayBeRegistered) }
        .distinctUntilChanged()
        .collect { (enabled, mode, _) ->
          val s = app.prefs.state.value
          if (PushPolicy.offer(prevMode, mode, available, enabled, s.pushOffered)) {
            _offer.value = true
          }
          // Runs after the offer check, so in the same emission leaving ALWAYS or enabling push
          // wins over raising the offer.
          if (mode != InternetMode.ALWAYS || enabled) _offer.value = false
          prevMode = mode
          apply()
        }
    }
  }

  /** True while enabling push should be offered to the user; the answer goes to [answerOffer]. */
  private val _offer = MutableStateFlow(false)
  val offer: StateFlow<Boolean> = _offer

  /** Turns push on or off; turning it off also forgets the token. */
  fun setEnabled(on: Boolean) {
    _offer.value = false
    app.prefs.update {
      // pushEnabled stays false without FCM and Play Services; pushOffered is set either way so
      // the offer is not raised again.
      it.copy(pushEnabled = on && available, pushOffered = true)
    }
    if (!on) scope.launch {
      token = null
      FcmSetup.forget(app)
    }
  }

  /** Answers the push offer: accepting enables push, declining only records that it was offered. */
  fun answerOffer(enable: Boolean) {
    if (enable) setEnabled(true)
    else app.prefs.update { it.copy(pushOffered = true) }
    _offer.value = false
  }

  fun onNewToken(t: String) {
    scope.launch {
      val s = app.prefs.state.value
      // Tokens that arrive while no token is wanted are dropped.
      if (!PushPolicy.wantsToken(
          s.pushEnabled,
          s.internetMode == InternetMode.ALWAYS,
          available,
        )
      ) return@launch
      token = t
      apply()
    }
  }

  /** Fetches the token if needed, then registers, unregisters or clears the push
   *  registration as [PushPolicy.action] decides. */
  private suspend fun apply(): Unit = lock.withLock {
    val s = app.prefs.state.value
    val always = s.internetMode == InternetMode.ALWAYS
    // Fetch the token only once it is wanted and not yet known.
    if (PushPolicy.wantsToken(s.pushEnabled, always, available) && token == null) {
      token = FcmSetup.token(app)
    }
    when (val a = PushPolicy.action(
      s.pushEnabled,
      always,
      available,
      token,
      s.pushMayBeRegistered,
    )) {
      is PushPolicy.Action.Register -> {
        // A token the payload rejects is logged and dropped; the flag stays as it was.
        val reg = runCatching { PushRegisterPayload.fcm(a.token, app.packageName) }.getOrNull()
        if (reg == null) Log.w(TAG, "unusable FCM token")
        else {
          // Mark the registration as possibly outstanding before handing it out.
          if (!s.pushMayBeRegistered) {
            // The flag is saved before the core gets the registration, so a registration is never
            // out without it, and a later Nothing never hands null while one may still be out.
            app.prefs.update { it.copy(pushMayBeRegistered = true) }
          }
          hand(reg)
        }
      }
      PushPolicy.Action.Unregister -> hand(PushRegisterPayload.unregister(PushRegisterPayload.Provider.FCM))
      // No registration can be outstanding, so hand the core none.
      PushPolicy.Action.Nothing -> if (!s.pushMayBeRegistered) hand(null)
    }
  }

  /** Hand the registration to the core; the flag is cleared only once the core
   *  reports the unregister as sent. */
  private fun hand(reg: PushRegisterPayload?) {
    // Equal registrations are handed only once; the unregister-sent callback resets this to null.
    if (reg == handed) return
    handed = reg
    val r = app.real
    // Runs once the core reports the unregister sent. Clearing the flag changes the watched
    // triple, so apply runs again.
    r.onPushUnregisterSent = {
      handed = null
      app.prefs.update { it.copy(pushMayBeRegistered = false) }
    }
    r.setPushRegistration(reg)
  }

  /** Handles a wake-up push: for a bounded time, bring up the controller, sync the mesh
   *  service when running in the background, and fetch new messages. */
  fun onWake() {
    val s = app.prefs.state.value
    if (!s.onboarded || !s.pushEnabled || s.internetMode != InternetMode.ALWAYS) return
    runBlocking {
      // Gives up after 17 seconds; runBlocking blocks the calling thread until then.
      withTimeoutOrNull(17_000) {
        app.controller()
        if (s.background) MeshService.sync(app)
        val n = app.real.pushWake()
        Log.i(TAG, "wake-up: $n new")
      }
    }
  }

  private companion object {
    const val TAG = "HopPush"
  }
}
