package app.hop.android.real

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.hop.android.model.HopController
import app.hop.android.model.HopUiState
import app.hop.android.model.MySos
import app.hop.android.partner.PairProblem
import app.hop.android.partner.PartnerAccount
import app.hop.android.partner.PartnerAccountUi
import app.hop.core.crypto.IdentityKeys
import app.hop.runtime.MeshRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RealController(private val context: Context) : HopController {

    private val scope = CoroutineScope(SupervisorJob())
    private val main = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(HopUiState())

    private lateinit var identity: IdentityKeys

    private val queuedBroadcasts = ArrayList<Pair<String, Int?>>()

    @Volatile
    private var runtime: MeshRuntime? = null
    private var mySos: MySos? = null

    /** Konto partnera: stan na urządzeniu + drogi do serwera partnerów. */
    private val partner = PartnerFeature(::onThread, { _state.value.backendUrl }, ::addLog, ::publish)

    private var lastRenewAttempt: Long? = null
    private var renewing = false
    private var renewProblem: PairProblem? = null

    private fun renewNow() {
        // Skips the request while one is already in flight or before the identity keys are loaded,
        // so two renewals never overlap.
        if (renewing || !::identity.isInitialized) return
        renewing = true
        lastRenewAttempt = System.currentTimeMillis()
        scope.launch {
            try {
                val outcome = partner.requestRenew(identity)
                val problem = applyDeviceAnswer(outcome, renewal = true, deviceName = null)
                if (problem != null) addLog("odnowienie certyfikatu partnera: $problem")
            } finally {
                renewing = false
                publish()
            }
        }
    }

    /**
     * Stosuje odpowiedź serwera na urządzeniu. Zwraca problem, jeśli go było; `null` — sukces.
     *
     * Najpierw weryfikacja certyfikatu ([MeshRuntime.setPartnerCert]), dopiero potem zapis
     * na koncie partnera.
     */
    private suspend fun applyDeviceAnswer(
        outcome: PartnerFeature.DeviceResult,
        renewal: Boolean,
        deviceName: String?,
    ): PairProblem? {
        // A server-reported problem wins over any certificate in the answer. Only renewals change
        // the stored account state here; pairing just reports the problem.
        outcome.problem?.let {
            if (renewal) {
                when (it) {
                    // Removal or suspension is shown through the account state, so the device
                    // certificate is dropped and no renewal problem is kept.
                    PairProblem.REMOVED, PairProblem.SUSPENDED -> {
                        partner.updateAccount { acc ->
                            acc.copy(
                                state = if (it == PairProblem.REMOVED)
                                    PartnerAccountUi.State.REMOVED else PartnerAccountUi.State.SUSPENDED,
                            )
                        }
                        runtime?.clearPartnerCert()
                        renewProblem = null
                    }
                    else -> {
                        renewProblem = it
                    }
                }
            }
            return it
        }
        // An answer without a problem but also without a certificate is treated as a server error.
        val cert = outcome.cert ?: return PairProblem.SERVER
        // The certificate must pass the runtime check before it is written to the account, so an
        // invalid one is never stored.
        when (val check = runtime?.setPartnerCert(cert)) {
            // Without a runtime the certificate is stored unchecked.
            null -> Unit // bez runtime nie ma czego potwierdzać
            else -> if (!check.valid) {
                addLog("serwer partnerów dał nieważny certyfikat: ${check.problem}")
                if (renewal) renewProblem = PairProblem.SERVER
                return PairProblem.SERVER
            }
        }
        partner.updateAccount { acc ->
            acc.copy(
                state = PartnerAccountUi.State.PAIRED,
                certPem = cert,
                notAfterMs = outcome.renewAfterMs,
                certReceivedAtMs = System.currentTimeMillis(),
                deviceName = deviceName ?: acc.deviceName,
                refused = false,
            )
        }
        renewProblem = null
        lastRenewAttempt = null
        return null
    }

    override fun pairPartner(code: String, deviceName: String, onResult: (PairProblem?) -> Unit) = onThread {
        val problem = when {
            !partner.partnerApp -> PairProblem.SERVER
            !::identity.isInitialized -> PairProblem.SERVER
            else -> {
                val outcome = partner.requestPair(identity, code, deviceName)
                // A blank device name becomes null, which keeps the name already on the account.
                applyDeviceAnswer(outcome, renewal = false, deviceName = deviceName.trim().ifBlank { null })
            }
        }
        if (problem == null) addLog("telefon sparowany z kontem partnera")
        // The callback always runs on the main looper.
        main.post { onResult(problem) }
    }

    override fun renewPartnerNow() = onThread {
        if (!partner.partnerApp || partner.account.state != PartnerAccountUi.State.PAIRED) return@onThread
        lastRenewAttempt = null
        renewNow()
    }

    override fun unpairPartner() = onThread {
        // Replaces the whole account, dropping the certificate, and marks it refused.
        partner.updateAccount { PartnerAccount(refused = true) }
        runtime?.clearPartnerCert()
        renewProblem = null
        addLog("telefon odłączony od konta partnera")
    }

    override fun partnerPairLater() = onThread {
        partner.updateAccount { it.copy(refused = true) }
    }

    fun injectPartnerDemo(demo: PartnerDemo) = onThread {
    }

    private fun showStarting() {
        _state.value = _state.value.copy(
            queuedAlertsCount = queuedBroadcasts.size,
            mySos = mySos,
        )
    }

}
