package app.hop.android.real

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import app.hop.android.AppPrefs
import app.hop.android.location.Positioning
import app.hop.android.partner.FeedPolicy
import app.hop.android.partner.PairErrors
import app.hop.android.partner.PairProblem
import app.hop.android.partner.PartnerAccount
import app.hop.android.partner.PartnerChoices
import app.hop.android.partner.PartnerFeedFetcher
import app.hop.android.partner.PartnerHttp
import app.hop.android.partner.PartnerLogos
import app.hop.android.partner.PartnerPosition
import app.hop.android.partner.PositionMemory
import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.GeoPoint
import app.hop.core.model.SystemRandom
import app.hop.core.partner.DeviceRequests
import app.hop.core.partner.DeviceResponse
import app.hop.core.partner.FeedCheck
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Partnerské reklamy a sdílení polohy — fasáda nad menšími vrstvami
 * ([FeedPolicy], [PartnerFeedFetcher], [PartnerLogos], [PositionMemory],
 * [PartnerPosition]).
 */
class PartnerFeature(
    private val context: Context,
    private val prefs: AppPrefs,
    private val sealed: () -> SealedPrefs,
    private val crypto: CryptoProvider,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
) {
    /** Zda jde o partnerskou aplikaci — za běhu se nemění. */
    var partnerApp = false
        private set

    /** Předchozí dostupnost svolení k partnerství — kvůli hraně
     *  povolení → zákaz, kdy se stav stahování feedu zahazuje. */
    private var wasAllowed = false

    /** Volby partnerství, ukládané do sealed úložiště. */
    var choices: PartnerChoices = PartnerChoices()
        private set

    /** Stav propojení s partnerskou aplikací. */
    var account: PartnerAccount = PartnerAccount()
        private set

    /** Stahuje reklamní feed; [fetching] drží nejvýš jedno stažení najednou. */
    private val fetcher = PartnerFeedFetcher(PartnerHttp)
    private val fetching = AtomicBoolean(false)

    /** Mezipaměť log partnerů; stahuje jen, když to nastavení dovolí. */
    val logos = PartnerLogos(File(context.cacheDir, "partner-logos"), PartnerHttp) {
        val state = prefs.state.value
        FeedPolicy.allowed(state.internetMode, state.partnerAds)
    }

    /**
     * Ruční poloha, která by měla přednost před ostatními zdroji.
     * Nastavení se ignoruje, takže zůstává `null`.
     */
    @Volatile
    var debugPosition: GeoPoint? = null
        set(value) {}

    /** Načte uložené volby a u partnerské aplikace i stav propojení. */
    fun load() {
        (sealed().read(KEY_CHOICES) as? SealedPrefs.Read.Value)?.let { value ->
            choices = PartnerChoices.decode(value.text)
        }
        // The account is read only for the partner app; otherwise it keeps the default
        // PartnerAccount().
        if (partnerApp) {
            (sealed().read(KEY_ACCOUNT) as? SealedPrefs.Read.Value)?.let { value ->
                account = PartnerAccount.decode(value.text)
            }
        }
    }

    /** Změní volby a uloží je; paměť je drží i bez šifrovaného úložiště. */
    fun updateChoices(transform: (PartnerChoices) -> PartnerChoices) {
        // Memory is updated before the write, so a failed write still leaves the new choices in
        // effect for this run.
        choices = transform(choices)
        if (!sealed().write(KEY_CHOICES, choices.encode())) {
            Log.w(TAG, "partner choices kept in memory only")
        }
    }

    /** Změní stav propojení a uloží ho; při neúspěšném zápisu zůstane
     *  jen v paměti. */
    fun updateAccount(transform: (PartnerAccount) -> PartnerAccount) {
        // Same order as for choices: a failed write keeps the new account only until the process
        // ends.
        account = transform(account)
        if (!sealed().write(KEY_ACCOUNT, account.encode())) {
            Log.w(TAG, "partner account kept in memory only")
        }
    }

    /**
     * Spustí stažení feedu, pokud to nastavení a čas posledního pokusu
     * dovolí; nejvýš jedno stažení najednou. Stažená data ověří [accept],
     * po přijetí se zavolá [onAccepted].
     */
    fun tickFeed(
        nowMs: Long,
        foreground: Boolean,
        accept: suspend (ByteArray) -> FeedCheck,
        onAccepted: () -> Unit,
    ) {
        val state = prefs.state.value
        val allowed = FeedPolicy.allowed(state.internetMode, state.partnerAds)
        // Reset happens only on the allowed-to-denied edge; wasAllowed starts false, so the first
        // tick never resets.
        if (wasAllowed && !allowed) {
            // Svolení bylo právě odebráno: stav stahování se zahodí.
            fetcher.reset()
        }
        wasAllowed = allowed
        // shouldFetch is checked first, so the flag is taken only when a fetch will actually be
        // launched and cleared in finally.
        if (!FeedPolicy.shouldFetch(
                state.internetMode, state.partnerAds, foreground,
                fetcher.lastAttemptMs, nowMs,
            ) || !fetching.compareAndSet(false, true)
        ) return
        // The fetch runs on IO. nowMs is the caller's tick time, not the time the download starts.
        scope.launch(Dispatchers.IO) {
            try {
                val outcome = fetcher.fetch(nowMs, accept)
                log("kanał partnerów: $outcome")
                if (outcome == PartnerFeedFetcher.Outcome.Accepted) onAccepted()
            } finally {
                // Cleared in finally, so a throwing fetch or accept does not block every later
                // tick.
                fetching.set(false)
            }
        }
    }

    /** Poloha pro partnerské funkce: ruční poloha má přednost, jinak se
     *  bez dotazování senzorů vybere z uložené a poslední známé polohy. */
    fun position(nowMs: Long): GeoPoint? {
        debugPosition?.let { return it }
        // The last known position is read only on API 33 and above; below that, choose gets null
        // for it.
        val lastKnown = if (Build.VERSION.SDK_INT >= 33)
            Positioning.peekLastKnown(context)?.let {
                PartnerPosition.Timed(it.point, it.atMs)
            } else null
        return PartnerPosition.choose(
            Build.VERSION.SDK_INT,
            Positioning.hasPermission(context),
            PositionMemory.last,
            lastKnown,
            nowMs,
        )
    }

    /**
     * Dvoupísmenný kód země z nastavení systému, velkými písmeny;
     * `null`, když ho systém nezná.
     */
    fun country(): String? =
        runCatching { Resources.getSystem().configuration.locales[0].country }.getOrNull()
            ?.uppercase()?.takeIf { it.length == 2 }

    /** Zda má aktivní síť přístup k internetu; při chybě `false`. */
    fun online(): Boolean = runCatching {
        // This return leaves online() itself, because runCatching is inline; a missing service
        // means offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(false)

    /**
     * Odešle požadavek na spárování zařízení; problém propojení vrátí
     * jako [DeviceResult.problem].
     */
    suspend fun requestPair(
        identity: IdentityKeys,
        code: String,
        deviceName: String,
    ): DeviceResult = withContext(Dispatchers.IO) {
        // A request that cannot be built is reported as PairProblem.WRONG and is never sent.
        val encoded = runCatching {
            DeviceRequests.pair(
                crypto, identity, code, deviceName,
                System.currentTimeMillis(), SystemRandom,
            )
        }.getOrNull() ?: return@withContext DeviceResult(null, null, PairProblem.WRONG)
        answer(PartnerHttp.post(PAIR_URL, encoded, 2048), renewal = false)
    }

    /** Odešle žádost o obnovu partnerského certifikátu. */
    suspend fun requestRenew(identity: IdentityKeys): DeviceResult =
        withContext(Dispatchers.IO) {
            // Unlike pairing, a failure while building the renew request is not caught here.
            val encoded = DeviceRequests.renew(
                crypto, identity, System.currentTimeMillis(), SystemRandom,
            )
            answer(PartnerHttp.post(RENEW_URL, encoded, 2048), renewal = true)
        }

    /**
     * Known errors come from PairErrors first; the cast to Answer runs only after that check
     * passes.
     */
    private fun answer(post: PartnerHttp.Post, renewal: Boolean): DeviceResult {
        PairErrors.of(post, renewal)?.let { return DeviceResult(null, null, it) }
        val response = runCatching {
            DeviceResponse.decode((post as PartnerHttp.Post.Answer).body)
        }.getOrNull() ?: return DeviceResult(null, null, PairProblem.SERVER)
        return DeviceResult(response.partnerCert, response.renewAfter, null)
    }

    /** Výsledek zařízovacího požadavku: buď odpověď nebo problém. */
    class DeviceResult(
        /** Vydaný partnerský certifikát. */
        val cert: ByteArray?,
        /** Pro obnovu: kdy požádat příště. */
        val renewAfterMs: Long?,
        val problem: PairProblem?,
    )

    /**
     * These keys name data already stored in sealed prefs; renaming them loses saved choices and
     * account.
     */
    private companion object {
        const val TAG = "HopPartner"
        const val PAIR_URL = "https://partner.pairing.example/v1/device/pair"
        const val RENEW_URL = "https://partner.pairing.example/v1/device/renew"
        const val KEY_CHOICES = "partnerChoices"
        const val KEY_ACCOUNT = "partnerAccount"
    }
}
