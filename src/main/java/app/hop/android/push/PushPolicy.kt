package app.hop.android.push

import app.hop.android.InternetMode

/** The push decisions, as pure functions of the settings and what the phone offers. */
object PushPolicy {

    /** Connected this long with no delivery for [QUIET_MS]: the relay has handed over what it held. */
    const val SETTLE_MS = 3_000L
    const val QUIET_MS = 2_000L
    /** Hard stop, inside the wake's 15 s budget. */
    const val CAP_MS = 14_000L

    sealed interface Action {
        data class Register(val token: String) : Action
        data object Unregister : Action
        data object Nothing : Action
    }

    /** Why push cannot work right now, in the order the settings row explains it. */
    enum class Blocker { NOT_CONFIGURED, NO_PLAY_SERVICES, INTERNET_NOT_ALWAYS, RELAY_WITHOUT_PUSH }

    /** Offer push once, when the internet mode changes into ALWAYS and push could work but is off. */
    fun offer(prevMode: InternetMode?, mode: InternetMode, available: Boolean, enabled: Boolean, offered: Boolean): Boolean =
        prevMode != null && prevMode != InternetMode.ALWAYS && mode == InternetMode.ALWAYS &&
            available && !enabled && !offered

    /** A token is wanted only while push is on, the internet is always on and FCM is there. */
    fun wantsToken(pushEnabled: Boolean, alwaysOnInternet: Boolean, available: Boolean): Boolean =
        pushEnabled && alwaysOnInternet && available

    fun action(pushEnabled: Boolean, alwaysOnInternet: Boolean, available: Boolean, token: String?, mayBeRegistered: Boolean): Action =
        when {
            wantsToken(pushEnabled, alwaysOnInternet, available) ->
                if (token != null) Action.Register(token) else Action.Nothing
            mayBeRegistered -> Action.Unregister
            else -> Action.Nothing
        }

    /** A push wake has fetched enough once the link has settled and gone quiet, or at the cap. */
    fun fetchDone(connectedForMs: Long, sinceLastDeliveryMs: Long, elapsedMs: Long): Boolean =
        elapsedMs >= CAP_MS || (connectedForMs >= SETTLE_MS && sinceLastDeliveryMs >= QUIET_MS)

    fun blocker(
        configured: Boolean,
        playServices: Boolean,
        pushEnabled: Boolean,
        alwaysOnInternet: Boolean,
        relayConnected: Boolean,
        relayPushTransport: Boolean,
    ): Blocker? = when {
        !configured -> Blocker.NOT_CONFIGURED
        !playServices -> Blocker.NO_PLAY_SERVICES
        !alwaysOnInternet -> Blocker.INTERNET_NOT_ALWAYS
        // Only a connected relay tells whether it offers push.
        pushEnabled && relayConnected && !relayPushTransport -> Blocker.RELAY_WITHOUT_PUSH
        else -> null
    }
}
