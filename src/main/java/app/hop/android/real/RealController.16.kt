package app.hop.android.real

import android.app.Application
import app.hop.android.location.SosTracker
import app.hop.android.model.HopController
import app.hop.android.model.MeshSettings
import app.hop.android.model.MySos
import app.hop.core.model.GeoPoint
import app.hop.runtime.MeshRuntime
import kotlinx.coroutines.CoroutineScope

class RealController(
    private val app: Application,
    scope: CoroutineScope,
) : HopController {

    @Volatile
    private var runtime: MeshRuntime? = null

    @Volatile
    private var settings: MeshSettings

    private val tracker: SosTracker

    /** Poziom naładowania baterii dołączany do wysyłanego SOS. */
    private var batteryPct: Int? = null

    private var mySos: MySos? = null

    private var newBroadcasts = false

    private var unseenSos = 0

    /** Komunikaty wstrzymane podczas uruchamiania, wysyłane w [flushQueued]. */
    private val queuedBroadcasts = ArrayList<Pair<String, Int>>()

    /** Wysyła SOS i komunikaty wstrzymane podczas uruchamiania, gdy sieć jest gotowa. */
    private suspend fun flushQueued(waiting: MySos?) {
        // The waiting SOS goes out before any queued broadcasts.
        if (waiting != null) {
            addLog("sieć gotowa → wysyłam SOS wstrzymany podczas uruchamiania")
            sendSosNow(waiting.text, waiting.location, waiting.locatedAtMs, waiting.sharing)
        }
        // The queue is copied and cleared before sending, because sendBroadcastNow suspends and
        // the list may change meanwhile.
        val pending = queuedBroadcasts.toList()
        queuedBroadcasts.clear()
        for ((text, value) in pending) {
            sendBroadcastNow(text, value)
        }
    }

    override fun markBroadcastsSeen() { onThread { newBroadcasts = false } }

    override fun markSosSeen() { onThread { unseenSos = 0 } }

    override fun sendSos(text: String?, location: GeoPoint?, locatedAtMs: Long?, shareLocation: Boolean) {
        onThread {
            // Until the runtime exists the SOS is stored with an empty id and queued = true.
            // flushQueued later sends it and replaces it with the mesh id.
            if (runtime == null) {
                // Uruchamianie wciąż trwa. Wstrzymaj jako oczekujące.
                setMySos(MySos(
                    "", now(), text, null, 0, null, location, locatedAtMs,
                    sharing = shareLocation, queued = true,
                ))
                showStarting()
                return@onThread
            }
            sendSosNow(text, location, locatedAtMs, shareLocation)
        }
    }

    /**
     * Wysyła SOS od razu przez siatkę, zapisuje go jako własny SOS, synchronizuje z internetem
     * i powiadamia kontakty. Wywoływana z [sendSos] oraz z [flushQueued] po uruchomieniu.
     */
    private suspend fun sendSosNow(text: String?, location: GeoPoint?, locatedAtMs: Long?, shareLocation: Boolean) {
        // With no runtime nothing is sent and mySos is left unchanged.
        val mesh = runtime ?: return
        val sosRevealName = settings.sosRevealName
        val id = mesh.call {
            it.sendSos(text, location, batteryPct, locatedAtMs = locatedAtMs, revealName = sosRevealName)
        }
        setMySos(MySos(
            id.toString(), now(), text, null, 0, null, location, locatedAtMs,
            sharing = shareLocation,
        ))
        if (shareLocation) tracker.start(location, locatedAtMs)
        syncInternet()
        val touched = notifyContacts(text, location, locatedAtMs, cancelled = false)
        // mySos is read again because the suspending calls above may have replaced it.
        setMySos(mySos?.copy(notified = touched))
    }

    override fun setSosSharing(on: Boolean) {
        onThread {
            val cur = mySos
            // Anulowany SOS nie zmienia udostępniania.
            val live = if (cur?.cancelledAtSec != null) null else cur
            if (live == null) return@onThread
            setMySos(live.copy(sharing = on))
            // While queued, only the sharing flag changes. flushQueued passes waiting.sharing to
            // sendSosNow, so the last toggle decides whether tracking starts.
            if (live.queued) {
                // SOS wciąż czeka na uruchomienie.
                showStarting()
                return@onThread
            }
            if (on) tracker.start(live.location, live.locatedAtMs) else tracker.stop()
        }
    }

    override fun updateSosLocation(location: GeoPoint, locatedAtMs: Long) {
        onThread { sendSosPosition(location, locatedAtMs) }
    }

}
