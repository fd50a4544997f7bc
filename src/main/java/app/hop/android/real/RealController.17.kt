package app.hop.android.real

import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.i18n.tr
import app.hop.android.location.SosTracker
import app.hop.android.model.HopController
import app.hop.android.model.MeshSettings
import app.hop.android.model.MySos
import app.hop.core.model.GeoPoint
import app.hop.core.model.PacketId
import app.hop.core.protocol.ProfileCard
import app.hop.runtime.MeshRuntime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RealController(
    internal val scope: CoroutineScope,
    internal val prefs: AppPrefs,
) : HopController {

    @Volatile internal var runtime: MeshRuntime? = null

    @Volatile internal lateinit var settings: MeshSettings

    private var batteryPct: Int? = null
    private val profiles = ConcurrentHashMap<String, ProfileCard>()   // peerKey ↔ opublikowany profil
    internal lateinit var blocked: Set<String>
    internal lateinit var verified: Set<String>
    private lateinit var pasted: Set<String>
    internal lateinit var hiddenFrom: Set<String>
    @Volatile private lateinit var inMesh: Set<String>

    // ── SOS ────────────────────────────────────────────────────────────────────
    private lateinit var tracker: SosTracker

    private var mySos: MySos? = null

    internal suspend fun sendSosPosition(location: GeoPoint, locatedAtMs: Long) {
        // Does nothing when there is no SOS or it was already cancelled, so late position updates
        // after cancelSos are dropped.
        val s = mySos?.takeIf { it.cancelledAtSec == null } ?: return
        // Zakolejkowany SOS jeszcze nie wyszedł — zapamiętaj tylko najnowszą pozycję.
        if (s.queued) {
            setMySos(s.copy(location = location, locatedAtMs = locatedAtMs))
            showStarting()
            return
        }
        // Without a runtime the position is dropped: nothing is stored and the tracker is not
        // told.
        val active = runtime ?: return
        val reveal = settings.sosRevealName
        // Each update is a new packet. The id moves to the newest one, and packetIds keeps every
        // id sent.
        val packetId = active.call { engine ->
            engine.sendSos(s.text, location, batteryPct, locatedAtMs = locatedAtMs, revealName = reveal)
        }.toString()
        setMySos(
            s.copy(
                id = packetId,
                location = location,
                locatedAtMs = locatedAtMs,
                packetIds = s.packetIds + packetId,
                updatesSent = s.updatesSent + 1,
            )
        )
        tracker.sent(location, locatedAtMs)
        notifyContacts(s.text, location, locatedAtMs, cancelled = false)
    }

    override fun cancelSos() {
        onThread {
            val s = mySos ?: return@onThread
            // Tracking stops before the queued check, so both paths end it.
            tracker.stop()
            // Był zakolejkowany i nigdy nie został wysłany — nie ma nic po drugiej stronie do odwołania.
            if (s.queued) {
                setMySos(null)
                showStarting()
                return@onThread
            }
            // Roześlij odwołanie w sieci mesh, potem powiadom kontakty.
            val reveal = settings.sosRevealName
            // The cancellation refers to s.id, which is the most recently sent SOS packet.
            runtime?.call { engine -> engine.sendSos(tr("SOS odwołany"), null, null, PacketId.fromHex(s.id), revealName = reveal) }
            val cancellationContacts = notifyContacts(tr("SOS odwołany"), null, null, cancelled = true)
            // Setting cancelledAtSec makes sendSosPosition ignore any further positions.
            setMySos(s.copy(cancelledAtSec = now(), tracking = false, cancellationsSent = cancellationContacts))
            // Launched separately, so the cancel does not wait for the sync.
            scope.launch { syncInternet() }
        }
    }

    override fun dismissMySos() = onThread {
        tracker.stop(); setMySos(null)
        syncInternet()
        // Bez działającego runtime przywróć ekran startowy.
        if (runtime == null) showStarting()
    }

    private suspend fun notifyContacts(text: String, location: GeoPoint?, locatedAtMs: Long?, cancelled: Boolean): Int {
        // Gdy internet jest wyłączony, kontakty nie są powiadamiane.
        if (prefs.state.value.internetMode == InternetMode.OFF) return 0
        val active = runtime ?: return 0
        val locationUnverified = settings.sosLocationUnverified
        // Klucze odbiorców SOS, dla których znamy profil.
        val targets = Relations.sosRecipients(verified, pasted, blocked, locationUnverified, hiddenFrom).mapNotNull { profiles[it]?.keys }
        active.call { engine ->
            targets.forEach { keysFor ->
                engine.sendSosToContact(
                    keysFor,
                    text,
                    location,
                    batteryPct,
                    locatedAtMs,
                    cancelled,
                    locationUnverified,
                )
            }
        }
        // The number of contacts actually messaged; cancelSos stores it as cancellationsSent.
        return targets.size
    }

    override fun updateProfile(name: String, status: String?) {
        onThread {
            // A blank status is stored as null. The name is only trimmed, so it may end up empty.
            val n = name.trim(); val s = status?.trim()?.ifBlank { null }
            prefs.update { it.copy(myName = n, myStatus = s) }
            runtime?.updateProfile(n, s)
            delay(100)
            // Ukryci: wyślij obecność kontaktom, którzy są teraz w sieci mesh.
            if (settings.hidden) {
                // Only contacts that are currently in the mesh and have a known profile get
                // presence.
                val targets = Relations.presenceTargets(verified, blocked, hiddenFrom).filter { it in inMesh }.mapNotNull { profiles[it]?.keys }
                runtime?.call { engine -> targets.forEach { k2 -> engine.sendPresence(k2) } }
            }
        }
    }

    private companion object

}
