package app.hop.android.update

import app.hop.android.InternetMode

/**
 * Decyzje aktualizowania — czysty obiekt, bez Androida.
 */
object UpdatePolicy {

    /** Minimalny odstęp między automatycznymi sprawdzeniami — 24 h. */
    const val DAY_MS: Long = 24L * 60 * 60 * 1000

    const val IMMEDIATE_PRIORITY: Int = 4

    /** Decyzja o sprawdzeniu: ręczne nie czeka doby, automatyczne najwyżej raz na [DAY_MS]. */
    fun decide(
        mode: InternetMode,
        channel: UpdateChannel,
        trigger: CheckTrigger,
        automaticOn: Boolean,
        lastCheckMs: Long,
        nowMs: Long,
    ): CheckDecision {
        // The channel is checked before the internet mode, so NO_CHANNEL is reported even when
        // internet is off.
        if (channel == UpdateChannel.NONE) return CheckDecision.Skip(SkipReason.NO_CHANNEL)
        return when (mode) {
            InternetMode.OFF -> CheckDecision.Skip(SkipReason.INTERNET_OFF)
            InternetMode.SOS_ONLY -> CheckDecision.Skip(SkipReason.SOS_ONLY)
            InternetMode.ALWAYS -> when {
                // This comes before the automaticOn test, so the manual button still works with
                // automatic checks turned off.
                trigger == CheckTrigger.MANUAL -> CheckDecision.Check   // przycisk NIE czeka dnia
                !automaticOn -> CheckDecision.Skip(SkipReason.AUTOMATIC_OFF)
                // lastCheckMs 0 means never checked. A negative difference (clock moved back)
                // falls outside the range and allows a check. Example: a check at 10:00 and now
                // 09:00 the next day gives 23 h, so it is throttled. At 10:00 it is exactly
                // DAY_MS, so a check is allowed.
                lastCheckMs > 0 && nowMs - lastCheckMs in 0 until DAY_MS -> CheckDecision.Skip(SkipReason.THROTTLED)
                else -> CheckDecision.Check
            }
        }
    }

    /** Czy planować sprawdzanie w tle: tryb ALWAYS, jest kanał i automatyka włączona. */
    fun backgroundWanted(mode: InternetMode, channel: UpdateChannel, automaticOn: Boolean): Boolean =
        mode == InternetMode.ALWAYS && channel != UpdateChannel.NONE && automaticOn

    /** Czy baner w Ustawieniach ma się POKAZAĆ: nowsza wersja, nieodrzucona (wymagana zawsze). */
    fun bannerVisible(availableCode: Int, currentCode: Int, dismissedCode: Int, required: Boolean): Boolean =
        availableCode > currentCode && (required || availableCode > dismissedCode)

    /** Czy wysłać powiadomienie — najwyżej raz na wersję i nie dla odrzuconej. */
    fun shouldNotify(
        automaticOn: Boolean,
        availableCode: Int,
        currentCode: Int,
        notifiedCode: Int,
        dismissedCode: Int,
    ): Boolean = automaticOn &&
        availableCode > currentCode &&
        availableCode > notifiedCode &&
        availableCode > dismissedCode
}
