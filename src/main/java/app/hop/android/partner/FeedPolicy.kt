package app.hop.android.partner

import app.hop.android.InternetMode

/**
 * Kiedy wolno pobierać feed partnera: tylko w buildzie z obsługą partnera,
 * przy trybie Internetu ALWAYS i włączonej zgodzie na reklamy.
 */
object FeedPolicy {
    /**
     * Brama feedu: zbudowane z partnerem, tryb [InternetMode.ALWAYS] i zgoda
     * "Reklamy" jednocześnie.
     */
    fun allowed(
        mode: InternetMode,
        adsOn: Boolean,
        built: Boolean = this.built,
    ): Boolean = built && mode == InternetMode.ALWAYS && adsOn

    /**
     * Czy pobrać WŁAŚNIE TERAZ: brama [allowed], aplikacja na pierwszym planie
     * i nie częściej niż raz na [INTERVAL_MS]. [lastAttemptMs] = ostatnia
     * PRÓBA (udana lub nie). Cofnięty zegar (skok czasu wstecz) NIE blokuje.
     */
    fun shouldFetch(
        mode: InternetMode,
        adsOn: Boolean,
        foreground: Boolean,
        lastAttemptMs: Long?,
        nowMs: Long,
        built: Boolean = this.built,
    ): Boolean =
        allowed(mode, adsOn, built) && foreground &&
            (lastAttemptMs == null ||
                nowMs - lastAttemptMs >= INTERVAL_MS ||
                nowMs < lastAttemptMs)

    /** 30 minut. */
    const val INTERVAL_MS: Long = 30 * 60_000L

    /** Czy tę apkę zbudowano z obsługą partnera; w tym buildzie nie. */
    val built: Boolean get() = false
}
