package app.hop.android.real

import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.model.HopController
import app.hop.android.push.PushPolicy
import app.hop.core.protocol.PushRegisterPayload
import app.hop.runtime.MeshRuntime
import kotlinx.coroutines.delay

/**
 * Kontroler łączący [MeshRuntime] z interfejsem aplikacji.
 */
class RealController(
    internal val prefs: AppPrefs,
    private val internet: InternetTransport,
) : HopController {
    @Volatile
    private var onPushUnregisterSent: (() -> Unit)? = null

    @Volatile
    private var pushReg: PushRegisterPayload? = null

    @Volatile
    internal var runtime: MeshRuntime? = null

    private companion object

    /**
     * Wyrejestrowanie push: gdy oczekuje rejestracja z `register == false` i przekaźnik
     * ma aktywne łącza dla dostawcy, czyści rejestrację w silniku i zgłasza wysłanie.
     */
    internal suspend fun pushTick() {
        val reg = pushReg ?: return
        if (reg.register) return
        val rt = runtime ?: return
        // Without active relay links for this provider the registration stays pending, so a later
        // tick retries.
        if (rt.call { it.pushRelayLinks(reg.provider) } == 0) return
        // Cleared before the engine call so a later tick finds nothing pending and does not clear
        // or report again.
        pushReg = null
        rt.call { it.setPushRegistration(null) }
        addLog("powiadomienia push: wyrejestrowano z przekaźnika")
        onPushUnregisterSent?.invoke()
    }

    /**
     * Push-wybudzenie: czeka na runtime, łączy się z internetem i zwraca liczbę
     * nowych dostarczonych wiadomości (domyślny budżet 15 s).
     */
    suspend fun pushWake(budgetMs: Long = 15_000L): Int {
        val startedAt = System.currentTimeMillis()
        start()
        // Startup time counts against the budget; polls every 250 ms, giving up with 0 if no
        // runtime appears.
        while (runtime == null && System.currentTimeMillis() - startedAt < budgetMs) delay(250L)
        val rt = runtime ?: return 0
        // Tylko tryb „Zawsze" pobiera wiadomości przy wybudzeniu z tła.
        if (prefs.state.value.internetMode != InternetMode.ALWAYS) return 0
        onThread { addLog("powiadomienie push: pobieram wiadomości") }
        internet.redial(30_000L)
        val baseline = rt.call { it.stats.messagesDelivered }
        var last = baseline
        var lastDeliverAt = System.currentTimeMillis()
        var connectedSince: Long? = null
        val nowMs = { System.currentTimeMillis() }
        while (true) {
            delay(500L)
            val t = nowMs()
            if (internet.connected) {
                if (connectedSince == null) connectedSince = t
            } else {
                // Reset on every drop, so the time passed on is the current unbroken connection
                // only.
                connectedSince = null
            }
            // A failed stats read keeps the previous count and is treated as no new delivery.
            val cur = runCatching { rt.call { it.stats.messagesDelivered } }.getOrDefault(last)
            if (cur != last) {
                lastDeliverAt = t
                last = cur
            }
            val done = PushPolicy.fetchDone(
                connectedSince?.let { t - it } ?: 0L,
                t - lastDeliverAt,
                t - startedAt,
            )
            if (done) {
                // Counted from the post-redial baseline, e.g. 40 → 43 returns 3.
                val got = (last - baseline).toInt()
                onThread { addLog("powiadomienie push: $got nowych") }
                return got
            }
        }
    }
}
