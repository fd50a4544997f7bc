package app.hop.android.voice

import app.hop.android.i18n.tr

/**
 * The VO-style PTT face, as one pure transformation: `(session, toggleMode, elapsed,
 * caps) -> (state, label, sub)`.
 */
object PttFace {
    /** [PttState] for the host's own button. */
    fun hostState(s: VoiceSessionUi): PttState = when {
        // Holding the floor (holder 0) is checked first, so a talking host never shows NO_MIC.
        s.floorHolder == 0 -> PttState.TALKING
        !s.micPermission || s.mic == MicState.NO_PERMISSION -> PttState.NO_MIC
        else -> PttState.FREE
    }

    /**
     * `(label, sub)`. Sub is null when the label already says it whole.
     */
    fun text(
        state: PttState,
        elapsedMs: Long,
        maxTalkMs: Long,
        busyName: String?,
        toggleMode: Boolean,
    ): Pair<String, String?> {
        // Clamped so that overtime never counts down below zero.
        val left = (maxTalkMs - elapsedMs).coerceAtLeast(0)
        // The clock caps at 0:59. For example, 75_000 ms shows "0:59".
        val time = "0:" + (elapsedMs / 1000).coerceIn(0, 59).toString().padStart(2, '0')
        return when (state) {
            PttState.FREE -> (
                if (toggleMode) tr("Zacznij mówić")
                else tr("Przytrzymaj, aby mówić")
            ) to null
            PttState.WAITING -> tr("Czekaj…") to null
            // The last ten seconds count down; otherwise toggle mode says how to stop.
            PttState.TALKING -> tr("Mówisz · {0}", time) to when {
                // Rounds up, so 9_001 ms left shows 10 s and only 0 ms shows 0 s.
                left <= 10_000 -> tr("Jeszcze {0} s", (left + 999) / 1000)
                toggleMode -> tr("Skończ mówić")
                else -> null
            }
            PttState.BUSY -> (
                busyName?.let { tr("Mówi: {0}", it) } ?: tr("Kanał zajęty")
            ) to null
            PttState.NO_FLOOR -> tr("Nie masz teraz głosu w tym pokoju — możesz słuchać.") to null
            PttState.NO_MIC -> tr("Brak dostępu do mikrofonu") to null
            PttState.RECONNECTING -> tr("Łączę ponownie…") to null
        }
    }

    /** May the mic stay open? A broadcast listener keeps it only while capturing or speaking. */
    fun serviceMicrophone(s: VoiceSessionUi, micGranted: Boolean, capturing: Boolean) =
        micGranted && (s.host || capturing || s.speaker || (!s.broadcast && s.ptt != PttState.NO_MIC))

    /** NO_FLOOR still taps. */
    fun enabled(state: PttState) = state != PttState.NO_MIC && state != PttState.RECONNECTING
}
