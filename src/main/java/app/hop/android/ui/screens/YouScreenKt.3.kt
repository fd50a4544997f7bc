package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.hop.android.lock.BiometricGate
import app.hop.android.update.UpdateUi
import app.hop.android.voice.wifi.VoiceWifiDiag

// Top-level helpers for the You screen: small state setters and readers
// used by the screen code, and a helper that rethrows a throwable unchecked.
private fun setYouScreenState9(state: MutableState<String>, value: String) {
    // Writing value recomposes whatever composition read this state.
    state.value = value
}


private fun readYouScreenUpdate(state: State<UpdateUi>): UpdateUi = state.value


private fun setYouScreenState22_2(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setYouScreenState22_5(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setYouScreenState22_8(state: MutableState<String>, value: String) {
    state.value = value
}


private fun setAppLockAvailability(
    state: MutableState<BiometricGate.Availability>,
    availability: BiometricGate.Availability
) {
    state.value = availability
}

private fun setConnectAddress(state: MutableState<String>, value: String) {
    state.value = value
}


/**
 * Reading value here subscribes the calling composable, and null passes through unchanged.
 */
private fun readDevHost(state: State<VoiceWifiDiag.Host?>): VoiceWifiDiag.Host? = state.value


private fun readDevJoin(state: State<VoiceWifiDiag.Join?>): VoiceWifiDiag.Join? = state.value

/**
 * Because T is reified, the cast is checked at runtime: if e is not a T, a ClassCastException is
 * thrown instead of e. Returning Nothing means callers never continue past it.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Throwable> rethrow(e: Throwable): Nothing = throw e as T
