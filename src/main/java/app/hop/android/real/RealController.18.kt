package app.hop.android.real

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.hop.android.AppPrefs
import app.hop.android.i18n.tr
import app.hop.android.model.HopController
import app.hop.android.model.MeshSettings
import app.hop.runtime.MeshRuntime
import app.hop.runtime.MeshTransport
import app.hop.transport.tcp.TcpTransport
import kotlinx.coroutines.delay
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class RealController(
    private val context: Context,
    private val prefs: AppPrefs,
) : HopController {

    @Volatile private var settings = MeshSettings()
    @Volatile private var runtime: MeshRuntime? = null


    @Volatile var connectStatus: String? = null
        private set

    override fun updateSettings(transform: (MeshSettings) -> MeshSettings) = onThread {
        val updated = transform(settings)
        // A battery or relay change reapplies the profile; a hidden toggle alone only updates the
        // runtime and the log.
        val batteryChanged = settings.battery != updated.battery || settings.relay != updated.relay
        val toggledHidden = settings.hidden != updated.hidden
        settings = updated
        // Persist before applying, so a failure in applyProfile or the runtime call leaves the new
        // settings saved.
        prefs.update { it.copy(meshSettings = settings) }
        if (batteryChanged) applyProfile()
        if (toggledHidden) {
            val hidden = updated.hidden
            runtime?.call { it.setHiddenFromStrangers(hidden) }
            addLog(if (hidden) "ukryto przed obcymi: obcy widzą tylko kropkę" else "widoczny dla wszystkich w pobliżu")
        }
    }

    private var started = false
    override fun connectTo(host: String, port: Int) = onThread {

        // A missing runtime or address reports NotRunning instead of failing.
        val result = runtime?.addr?.dialTcp(host, port)
            ?: TcpTransport.DialResult.NotRunning
        onDial(host, port, result)
    }

    internal suspend fun onDial(host: String, port: Int, result: TcpTransport.DialResult) {
        connectStatus = when (result) {
            TcpTransport.DialResult.Connected,
            TcpTransport.DialResult.AlreadyConnected -> {
                // Give the HOP node time to answer before listing named LAN peers.
                delay(2_500)
                // Only active links with a "lan:" id and a peer whose known profile has a display
                // name count. distinct keeps one entry when a peer has several such links.
                val names = runtime?.call { engine ->
                    engine.links()
                        .filter { it.linkId.startsWith("lan:") && it.active }
                        .mapNotNull { info -> info.peer?.let { engine.knownProfile(it) }?.displayName }
                        .distinct()
                } ?: emptyList()
                if (names.isNotEmpty()) {
                    tr("Połączono: {0}", names.joinToString())
                } else {
                    tr("Połączenie TCP z {0}:{1} jest, czekam na odpowiedź węzła HOP…", host, port)
                }
            }

            TcpTransport.DialResult.NotRunning -> tr("Transport Wi‑Fi nie działa — sprawdź, czy telefon jest połączony z Wi‑Fi.")
            is TcpTransport.DialResult.Failed -> when (val error = result.error) {
                is SocketTimeoutException ->
                    tr("Brak odpowiedzi z {0}:{1}. Komputer jest w innej sieci albo blokuje go zapora.", host, port)

                is ConnectException ->
                    if (error.message?.contains("ECONNREFUSED") == true)
                        tr("Odmowa połączenia: na {0} nie działa węzeł HOP na porcie {1}.", host, port)
                    else tr("Nie można połączyć z {0}:{1} ({2}).", host, port, error.message)

                is NoRouteToHostException ->
                    tr("Brak trasy do {0} — telefon i komputer są w różnych sieciach.", host)

                is UnknownHostException ->
                    tr("Nieznany adres: {0}.", host)

                else ->
                    tr("Nie udało się połączyć z {0}:{1} ({2}: {3}).", host, port, error::class.java.simpleName, error.message)
            }
        }
        addLog(connectStatus ?: "")
    }

    override fun permissionsChanged() {
        onThread { checkTransports() }
    }

    private val transportWatch = TransportWatch()

    private suspend fun startedTransports(runtime: MeshRuntime): Set<String> = runtime.call {
        runtime.usableTransports()
    }
    /**
     * Restartable transports are judged by their inner transport. For any other transport, a
     * throwing isAvailable counts as unavailable.
     */
    private fun usable(t: MeshTransport): Boolean = if (t is RestartableTransport)
        t.innerAvailable() else runCatching { t.isAvailable }.getOrDefault(false)

    private fun MeshRuntime.usableTransports(): Set<String> =
        transportManager.transports.filter { usable(it) }.map { it.id }.toSet()

    internal suspend fun checkTransports() {
        val runtime = runtime ?: return
        val started = runtime.usableTransports()
        val added = transportWatch.check(started, System.currentTimeMillis())
        if (added.isEmpty()) return
        // When every newly usable transport can be restarted in place, restart only those;
        // otherwise rebuild all transports.
        val ours = runtime.transportManager.transports.filterIsInstance<RestartableTransport>()
            .filter { it.id in added }
        // ours is filtered from added, so equal sizes mean every new id belongs to a restartable
        // transport, provided ids are unique. One non-restartable id forces the full rebuild
        // below.
        if (ours.size == added.size) {
            addLog("nowe łącze radiowe dostępne → uruchamiam: ${added.joinToString()}")
            runtime.call { ours.forEach { it.restart() } }
            return
        }
        addLog("nowe łącze dostępne → uruchamiam transporty ponownie")
        runtime.refreshTransports()
        // Read usability again after the rebuild, so the next check compares against what actually
        // came up rather than what was detected.
        val now = startedTransports(runtime)
        transportWatch.started(now)
    }

    private fun canConnectBluetooth(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    companion object
}
