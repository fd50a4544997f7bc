/*
 * Turns partner-server outcomes into PairProblem values for the user. The entry point is of(Post,
 * renewal): being offline and timeouts map straight to a problem, a 200 answer gives null, and any
 * other answer goes to ofAnswer. ofAnswer first tries to decode a DeviceError from the body and
 * only then falls back to the HTTP status; the renewal flag matters only in that fallback.
 */
package app.hop.android.partner

import app.hop.core.partner.DeviceError

/** Mapowanie błędów serwera partnera na [PairProblem]. */
object PairErrors {
    fun of(code: DeviceError.Code): PairProblem = when (code) {
        DeviceError.Code.CODE_EXPIRED -> PairProblem.EXPIRED
        DeviceError.Code.CODE_USED -> PairProblem.USED
        DeviceError.Code.CODE_INVALID -> PairProblem.WRONG
        DeviceError.Code.TOO_MANY_ATTEMPTS -> PairProblem.ATTEMPTS
        DeviceError.Code.PARTNER_SUSPENDED -> PairProblem.SUSPENDED
        DeviceError.Code.DEVICE_REMOVED -> PairProblem.REMOVED
        DeviceError.Code.CLOCK_SKEW -> PairProblem.CLOCK
        DeviceError.Code.RATE_LIMITED, DeviceError.Code.UNKNOWN -> PairProblem.SERVER
    }

    /** 403 przy odnowieniu bez rozpoznanego kodu błędu = urządzenie odłączone ≠ "zły kod". */
    fun ofAnswer(status: Int, body: ByteArray, renewal: Boolean): PairProblem {
        // A body that fails to decode gives null instead of throwing, so empty or garbled bodies
        // fall through to the status checks.
        val decoded = runCatching { DeviceError.decode(body) }.getOrNull()
        // UNKNOWN is skipped here so the status check can still apply: for example, 403 with
        // renewal and an UNKNOWN code gives REMOVED, while the same 403 without renewal gives
        // SERVER.
        if (decoded != null && decoded.code != DeviceError.Code.UNKNOWN) return of(decoded.code)
        if (status == 403 && renewal) return PairProblem.REMOVED
        return PairProblem.SERVER
    }

    /** Wynik całej rozmowy HTTP: sieć ≠ serwer ≠ dobrze.
     *  `null` = sukces (200), inne odpowiedzi obsługuje [ofAnswer]. */
    fun of(post: PartnerHttp.Post, renewal: Boolean): PairProblem? = when (post) {
        PartnerHttp.Post.Offline -> PairProblem.OFFLINE
        // A timeout is reported as SERVER, not OFFLINE.
        PartnerHttp.Post.Timeout -> PairProblem.SERVER
        is PartnerHttp.Post.Answer ->
            if (post.code == 200) null else ofAnswer(post.code, post.body, renewal)
    }
}
