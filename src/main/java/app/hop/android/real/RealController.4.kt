package app.hop.android.real

import android.content.Context
import android.os.PowerManager
import android.util.Log
import app.hop.android.AppPrefs
import app.hop.android.data.HopDatabase
import app.hop.android.data.RoomMeshStore
import app.hop.android.model.HopController
import app.hop.android.model.MeshSettings
import app.hop.android.model.MySos
import app.hop.android.partner.PartnerAccountUi
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.ProfileText
import app.hop.mesh.MeshEngine
import app.hop.runtime.MeshRuntime
import app.hop.runtime.MeshTransport
import app.hop.transport.ble.BleTransport
import app.hop.transport.lan.LanTransport
import app.hop.transport.nearby.NearbyTransport
import app.hop.transport.wifiaware.WifiAwareTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Controller backed by the real mesh: one `MeshRuntime` over Wi-Fi Aware, Nearby, LAN, BLE and
 * the internet transport, with a BouncyCastle provider. Everything runs on [scope].
 */
class RealController(
    internal val context: Context,
    internal val prefs: AppPrefs,
    private val database: () -> HopDatabase,
    private val crypto: BouncyCastleCrypto,
    internal val scope: CoroutineScope,
    private val internet: InternetTransport,
    private val transportWatch: TransportWatch,
    private val partner: PartnerFeature,
) : HopController {

    private lateinit var identity: IdentityKeys
    internal var lan: LanTransport? = null
    internal lateinit var db: HopDatabase

    @Volatile
    private var bleTransport: BleTransport? = null

    @Volatile
    private var nearbyTransport: NearbyTransport? = null

    @Volatile
    internal var runtime: MeshRuntime? = null

    @Volatile
    internal var settings: MeshSettings = prefs.state.value.mesh

    private var mySos: MySos? = null
    private var sosRestored = false
    private var started = false

    /** System battery saver state, read once at start. */
    @Volatile
    private var systemSaver = false

    /** Full name read from the sealed prefs. Null until loaded. */
    internal var selfFullName: String? = null

    override fun start() {
        // Repeat calls are no-ops; the flag is set before the coroutine is launched, so calls made
        // one after another never start a second loop.
        if (started) return
        started = true
        scope.launch {
            // Keep retrying to open the local data with a growing delay. After repeated
            // unreadable-key failures the policy may tell it to give up on the old key and set
            // the data up afresh, which is then tried at once.
            var relaunches = recovery.getInt("unreadableKeyLaunches", 0)
            var delayMs = 2_000L
            var giveUp = false
            var attempts = 0
            while (true) {
                try {
                    openLocalData(giveUp)
                    // Opened: earlier unreadable-key launches no longer count.
                    recovery.edit().remove("unreadableKeyLaunches").commit()
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (e is VaultKeyUnreadableException) {
                        attempts++
                        val (count, reset) = UnreadableKeyPolicy.afterFailure(attempts, relaunches)
                        giveUp = reset
                        // The launch count is written only once per launch, at the sixth failed
                        // unreadable-key attempt, and only when the policy returns one.
                        if (count != null && attempts == 6) {
                            recovery.edit().putInt("unreadableKeyLaunches", count).commit()
                        }
                    }
                    Log.w(TAG, "local data not readable yet, retrying in $delayMs ms", e)
                    addLog(
                        "dane lokalne niedostępne (${e.javaClass.simpleName}) — " +
                            "ponawiam za ${delayMs / 1000} s",
                    )
                    // After the policy says to give up on the old key, the fresh setup is tried
                    // with no wait.
                    delay(if (giveUp) 0L else delayMs)
                    // Waits double up to a one-minute cap: 2, 4, 8, 16, 32, 60, 60 s and so on.
                    delayMs = (delayMs * 2).coerceAtMost(60_000L)
                }
            }

            // Read again because the prefs may have changed while the local data was being
            // retried.
            settings = prefs.state.value.mesh
            // Load the sealed prefs before the mesh starts.
            prefs.loadSealed()
            restore()
            partner.load()
            checkBattery()
            // Battery saver state, read once.
            systemSaver = context.getSystemService(PowerManager::class.java)
                ?.isPowerSaveMode == true
            val lan = LanTransport(
                context = context,
                staticPeers = listOfNotNull(prefs.state.value.staticPeer?.let(::parsePeer)),
            ).also { this@RealController.lan = it }
            // Every radio transport is wrapped so it can be restarted; the internet transport
            // is added as is.
            val transports = listOf<MeshTransport>(
                WifiAwareTransport(context),
                NearbyTransport(context).also { nearbyTransport = it },
                lan,
                BleTransport(context).also { bleTransport = it },
            ).map { RestartableTransport(it) } + internet

            val rt = MeshRuntime(
                identity = identity,
                displayName = prefs.state.value.displayName.orEmpty(),
                crypto = crypto,
                store = RoomMeshStore(db.mesh()),
                transports = transports,
                config = configFor(settings),
                onEngine = { engine -> attachEngine(engine) },
            ).also {
                it.setProfile(effectiveProfile())
                val n = getSealed().read("fullName")
                // Any read result other than a value leaves the full name null.
                selfFullName = (n as? SealedPrefs.Read.Value)?.text?.let(ProfileText::fullName)
                it.setFullName(selfFullName)
                // A profile update is pushed only when a status is saved; without a display name
                // the node's default name is used.
                prefs.state.value.status?.let { st ->
                    it.updateProfile(prefs.state.value.displayName ?: MeshEngine.defaultName(identity.nodeId), st)
                }
                // Published only after profile and full name are set, so readers of this field
                // never see a half-configured runtime.
                runtime = it
            }

            // Hand a paired partner's certificate to the runtime. A problem with it is only
            // logged; the node starts regardless.
            if (partner.partnerApp && partner.account.state == PartnerAccountUi.State.PAIRED) {
                // A paired account without a certificate is skipped.
                partner.account.cert?.let { cert ->
                    rt.setPartnerCert(cert)?.problem?.let { addLog("certyfikat partnera: $it") }
                }
            }

            rt.start()
            // Reported after the runtime has started, so the started transports can be read from
            // it.
            transportWatch.started(startedTransports(rt))
            watchRadios()

            // Take the queued SOS before it is restored, then flush it.
            val restore = mySos?.takeIf { it.queued }
            sosRestored = true
            restoreMySos()
            flushQueued(restore)

            supervise("events") { eventsTask(rt) }
            supervise("internet") { internetTask() }
            watchNetwork()
            supervise("loop") { loopTask() }
        }
    }

    /** Runs [task] on [scope] under supervision, named [name]. */
    private fun supervise(name: String, task: suspend () -> Unit) {
        scope.launch {
            superviseTask(name, task)
        }
    }

    fun recover(trigger: LinkRecovery.Trigger) {
        // Calls before start are ignored.
        if (!started) return
        scope.launch {
            try {
                recoverNow(trigger)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are logged here instead of escaping the launched coroutine, where they
                // would reach the scope's exception handling.
                Log.w(TAG, "recovery $trigger", e)
            }
        }
    }

    private companion object {
        const val TAG = "HopController"
    }
}
