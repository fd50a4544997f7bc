/*
 * Immutable UI state for NFC: the support level, whether NFC is on, whether the app is in front,
 * and an exchange phase with an optional message. Transitions return copies, and most of them
 * return the same instance when the call changes nothing. Only a running state, meaning support,
 * NFC enabled and foreground, accepts the EXCHANGING and PROBLEM phases.
 */
package app.hop.android.nfc

data class NfcLive(
    val support: NfcSupport,
    val enabled: Boolean = false,
    val foreground: Boolean = false,
    val phase: Phase = Phase.READY,
    val message: String? = null,
) {
    enum class Phase { READY, EXCHANGING, PROBLEM }

    /** Wymiana działa tylko przy obsłudze NFC, włączonym NFC i aplikacji na pierwszym planie. */
    val running: Boolean get() = support != NfcSupport.NONE && enabled && foreground

    /**
     * Toggling NFC or the foreground clears the phase and message, while a repeated value keeps
     * them: enabled(true) on an enabled EXCHANGING state returns this unchanged.
     */
    fun enabled(on: Boolean): NfcLive =
        if (on == enabled) this else copy(enabled = on, phase = Phase.READY, message = null)

    fun foreground(on: Boolean): NfcLive =
        if (on == foreground) this else copy(foreground = on, phase = Phase.READY, message = null)

    /**
     * When the state is not running, these return this, so a result that arrives after NFC goes
     * off or the app leaves the foreground is dropped.
     */
    fun exchanging(): NfcLive =
        if (running) copy(phase = Phase.EXCHANGING, message = null) else this

    fun failed(text: String): NfcLive =
        if (running) copy(phase = Phase.PROBLEM, message = text) else this

    /** Kończy stan problemu i wygasza komunikat. */
    fun imported(): NfcLive = copy(phase = Phase.READY, message = null)

    /** Pokazanie komunikatu nie może znieść wymiany, która ruszyłaby w tym czasie. */
    fun problemShown(): NfcLive =
        if (phase == Phase.PROBLEM) copy(phase = Phase.READY, message = null) else this

    /**
     * Branch order decides precedence: with no support the hint is HIDDEN whatever the flags say,
     * and NFC off hides any phase; foreground is not checked here.
     */
    val hint: Hint
        get() = when {
            support == NfcSupport.NONE -> Hint.HIDDEN
            !enabled -> Hint.OFF
            phase == Phase.EXCHANGING -> Hint.EXCHANGING
            phase == Phase.PROBLEM -> Hint.PROBLEM
            else -> Hint.READY
        }

    enum class Hint { HIDDEN, OFF, READY, EXCHANGING, PROBLEM }

    companion object {
        const val PROBLEM_MS = 4_000L

        const val PULSE_MS = 60_000L
    }
}
