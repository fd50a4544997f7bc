package app.hop.android.real

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.PowerManager
import android.util.Log
import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.data.HopDatabase
import app.hop.android.location.SosTracker
import app.hop.android.model.Author
import app.hop.android.model.DataLoss
import app.hop.android.model.HopController
import app.hop.android.model.MeshSettings
import app.hop.android.model.MySos
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.NodeId
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.PushRegisterPayload
import app.hop.mesh.MeshEngine
import app.hop.runtime.MeshRuntime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

// This file shows part of the RealController class: power-saver and battery checks,
// internet and daily data-cap syncing, mesh policy wiring, opening local data with
// recovery, and restoring the user's own SOS. Members declared elsewhere in the class
// that this part uses:
//   private fun setMySos(value: MySos)
//   internal val sealed: SealedPrefs
//   private val legacySosStore: SharedPreferences
//   private fun keyOf(id: NodeId): String
//   internal fun nameOf(key: String): String
//   private fun effectiveProfile(): BatteryProfile
//   private fun configFor(s: MeshSettings): MeshConfig
//   private fun trustOf(key: String): SenderTrust
//   internal fun addLog(s: String)
//   private fun onThread(block: suspend () -> Unit)
class RealController private constructor(
    internal val context: Context,
    internal val prefs: AppPrefs,
    private val database: () -> HopDatabase,
) : HopController {

    private val crypto = BouncyCastleCrypto()

    @Volatile private var autoSaving: Boolean = false

    /** Ostatni % baterii. */
    private var batteryPct: Int? = null

    internal lateinit var db: HopDatabase

    /* ── most do internetu ────────────────────────────────────────────── */

    /** Dzienny licznik osiągnął limit w MB; zdejmowane, gdy licznik się wyzeruje następnego dnia. */
    private var hubPaused: Boolean = false

    private lateinit var identity: IdentityKeys

    private var mySos: MySos? = null

    @Volatile private var pushReg: PushRegisterPayload? = null

    @Volatile internal var runtime: MeshRuntime? = null

    @Volatile private var systemSaver: Boolean = false

    @Volatile internal lateinit var settings: MeshSettings

    internal val accepted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    internal val blocked: MutableSet<String> = ConcurrentHashMap.newKeySet()

    internal val verified: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile private var wroteTo: Set<String> = emptySet()

    internal val profiles = ConcurrentHashMap<String, ProfileCard>()

    private lateinit var internet: InternetTransport

    private lateinit var tracker: SosTracker

    @Volatile private var friendIds: Set<NodeId> = emptySet()

    @Volatile private var dataLoss: DataLoss = DataLoss.NONE

    private companion object

    /** Name of another known, unblocked sender whose folded name matches [name], if any. */
    private fun lookalike(key: String, name: String, among: Set<String>): String? {
        val folded = Author.fold(name)
        // An empty folded name never matches, so blank names are not reported as lookalikes.
        if (folded.isEmpty()) return null
        // A hidden profile card is skipped, but the sender's known name can still match.
        val match = among.firstOrNull { other ->
            other != key && other !in blocked && (
                profiles[other]?.let { card -> !card.hidden && Author.fold(card.displayName) == folded } == true ||
                    Author.fold(nameOf(other)) == folded
                )
        }
        return match?.let { nameOf(it) }
    }

    internal fun checkBattery() {
        // A null receiver only reads the last sticky battery broadcast. With none there is nothing
        // to check.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val level = intent.getIntExtra("level", -1)
        val scale = intent.getIntExtra("scale", -1)
        if (level < 0 || scale <= 0) return
        // Integer percent, rounded down: level 45 of scale 50 gives 90.
        val pct = level * 100 / scale
        val plugged = intent.getIntExtra("plugged", 0) != 0
        batteryPct = pct
        // Włączone przy ≤15%, wyłączane dopiero od 20%, żeby nie migało na granicy.
        val saving = prefs.state.value.autoSaver && !plugged && (pct <= 15 || autoSaving && pct < 20)
        // The log and profile change happen only when the state flips, not on every check.
        if (saving != autoSaving) {
            autoSaving = saving
            addLog(
                if (saving) "bateria $pct% → automatyczne oszczędzanie"
                else "bateria $pct% → profil ${settings.battery}",
            )
            applyProfile()
        }
    }

    internal fun checkSystemSaver() {
        val saver = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        if (saver == systemSaver) return
        systemSaver = saver
        addLog(
            if (saver) "systemowe oszczędzanie baterii → profil oszczędzania"
            else "systemowe oszczędzanie wyłączone → profil ${settings.battery}",
        )
        applyProfile()
    }

    private fun applyProfile() {
        val runtime = this.runtime ?: return
        runtime.setProfile(effectiveProfile())
        runtime.reconfigure(configFor(settings), effectiveProfile())
    }

    private fun hubActive(): Boolean {
        val ui = prefs.state.value
        return ui.hub && ui.internetMode == InternetMode.ALWAYS && !hubPaused
    }

    internal suspend fun syncInternet() {
        val ui = prefs.state.value
        val sos = mySos
        // An SOS counts as live until it has a cancel time. Only then does SOS_ONLY mode use the
        // internet.
        val sosLive = sos != null && sos.cancelledAtSec == null
        val useInternet = when (ui.internetMode) {
            InternetMode.OFF -> false
            InternetMode.SOS_ONLY -> sosLive
            InternetMode.ALWAYS -> true
        }
        // A null relay turns the internet transport off.
        internet.update(if (useInternet) InternetTransport.Relay.parse(ui.relay) else null)
        val hubActive = hubActive()
        // Internet-first applies only in ALWAYS mode, even while the bridge is paused.
        val internetFirst = ui.internetMode == InternetMode.ALWAYS
        runtime?.call {
            it.setInternetBridge(hubActive)
            it.setInternetFirst(internetFirst)
        }
    }

    internal suspend fun countInternet() {
        // Draining to zero means each byte is added to the daily total only once.
        val bytes = internet.bytes.getAndSet(0L)
        // ROOT locale keeps the key as plain yyyy-MM-dd digits. The day boundary follows the
        // default time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        // On a new day the stored count restarts from 0 plus the bytes just drained. The write
        // also happens with no new bytes, so the day still rolls over.
        if (bytes > 0L || prefs.state.value.internetDay != today) {
            prefs.update {
                it.copy(
                    internetDay = today,
                    internetBytes = (if (it.internetDay == today) it.internetBytes else 0L) + bytes,
                )
            }
        }
        // Compared in bytes as a Long: a 50 MB limit is 50 × 1048576 = 52,428,800 bytes. A limit
        // of 0 counts as capped at once, because 0 >= 0.
        val capped = prefs.state.value.internetBytes >= prefs.state.value.hubLimitMb * 1048576L
        if (capped != hubPaused) {
            hubPaused = capped
            if (capped) {
                addLog("Most: dzienny limit danych osiągnięty — przenoszę już tylko własne wiadomości")
            }
            // Re-run so the bridge flag picks up the new paused state.
            syncInternet()
        }
    }

    internal fun applyPolicies(e: MeshEngine) {
        e.setAcceptPrivateMessage { sender ->
            Relations.acceptPrivate(keyOf(sender), blocked, verified, accepted, wroteTo, settings.strangers)
        }
        // Blocked entries are stored as hex keys.
        for (key in blocked) e.setBlocked(NodeId.fromHex(key), true)
        e.setInternetBridge(hubActive())
        e.setInternetFirst(prefs.state.value.internetMode == InternetMode.ALWAYS)
        e.setPushRegistration(pushReg)
        e.setFriends(friendIds)
        e.setHiddenFromStrangers(settings.hidden)
        e.setTrustOf { id -> trustOf(keyOf(id)) }
        for (card in profiles.values) e.importProfile(card)
    }

    private fun openLocalData(keyGivenUp: Boolean) {
        // Once the key has been given up on, an unreadable key counts as lost and triggers starting over.
        fun <T> unreadableAsLost(open: () -> T): T = try {
            open()
        } catch (e: VaultKeyUnreadableException) {
            if (keyGivenUp) throw VaultKeyLostException("key unreadable on 3 launches", e)
            throw e
        }

        // Starting over the identity also wipes the database and both saved copies of the user's
        // own SOS.
        val identityResult = StartOver.openOrCreate(
            { unreadableAsLost { IdentityStore.load(context, crypto) } },
            {
                IdentityStore.discard(context)
                HopDatabase.discard(context)
                sealed.write("mySos", null)
                legacySosStore.edit().clear().commit()
            },
            { IdentityStore.create(context, crypto) },
        )
        identity = identityResult.value
        val dataResult = StartOver.openOrCreate(
            { unreadableAsLost(database) },
            { HopDatabase.discard(context) },
            database,
        )
        db = dataResult.value
        // Identity loss takes precedence over data loss when both started over.
        val loss = when {
            identityResult.startedOver -> DataLoss.IDENTITY
            dataResult.startedOver -> DataLoss.DATA
            else -> null
        }
        if (loss != null) {
            Log.w("HopController", "sealed local data unreadable on this phone: started over ($loss)")
            // commit() writes synchronously, so the flag is stored before startup continues.
            recovery.edit().putString("dataLoss", loss.name).commit()
        }
        // Read back from storage so a loss from an earlier launch stays reported until dismissed.
        // An unknown name reads as NONE.
        dataLoss = recovery.getString("dataLoss", null)
            ?.let { name -> DataLoss.entries.firstOrNull { it.name == name } }
            ?: DataLoss.NONE
    }

    private val recovery: SharedPreferences
        get() = context.getSharedPreferences("hop_recovery", Context.MODE_PRIVATE)

    override fun dismissDataLoss() {
        onThread {
            dataLoss = DataLoss.NONE
            recovery.edit().remove("dataLoss").commit()
        }
    }

    private fun restoreMySos() {
        when (val read = sealed.read("mySos")) {
            is SealedPrefs.Read.Value -> {
                val legacy = legacySosStore.getString("mySos", null)
                // The sealed text wins. The plaintext copy is used only when the sealed one holds
                // nothing.
                val sos = MySosCodec.decode(read.text ?: legacy)
                if (sos == null) {
                    // An undecodable value leaves no SOS, and the plaintext copy is dropped.
                    if (legacy != null) legacySosStore.edit().clear().commit()
                    return
                }
                setMySos(sos)
                // The legacy plaintext copy goes only once the sealed copy is readable.
                if (legacy != null && (sealed.read("mySos") as? SealedPrefs.Read.Value)?.text != null) {
                    legacySosStore.edit().clear().commit()
                }
                // Location tracking resumes only for an SOS that is still live and sharing.
                if (sos.cancelledAtSec == null && sos.sharing) {
                    tracker.start(sos.location, sos.locatedAtMs)
                }
                addLog(
                    "przywrócono własny SOS ${sos.id.take(8)}" +
                        (if (sos.cancelledAtSec != null) " (odwołany)" else ""),
                )
            }
            // When sealed storage is unavailable, nothing is restored and the plaintext copy is
            // kept.
            SealedPrefs.Read.Unavailable -> addLog("zapisany własny SOS chwilowo nieczytelny")
        }
    }
}
