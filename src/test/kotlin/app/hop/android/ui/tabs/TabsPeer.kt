package app.hop.android.ui.tabs

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.model.GeoPoint
import app.hop.core.model.TransportKind
import app.hop.mesh.InMemoryMeshStore
import app.hop.mesh.MeshEvent
import app.hop.runtime.MeshRuntime
import app.hop.transport.tcp.TcpTransport
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The other phone: a pure-JVM mesh node on a loopback TCP port that the app dials as its saved peer. */
class TabsPeer(val name: String) : AutoCloseable {
    private val crypto = BouncyCastleCrypto()
    val port: Int = ServerSocket(0).use { it.localPort }
    private val identity = crypto.generateIdentity()
    /** This phone's node key as the app's ring and alarms name it. */
    val key: String = identity.nodeId.hex()
    private val rt = MeshRuntime(
        identity, name, crypto, InMemoryMeshStore(),
        listOf(TcpTransport(port = port, id = "lan", kind = TransportKind.LOCAL_NETWORK)),
    )
    private val scope = CoroutineScope(Dispatchers.Default)
    private val connected = LinkedBlockingQueue<Unit>()
    val sos = LinkedBlockingQueue<MeshEvent.SosReceived>()
    val broadcasts = LinkedBlockingQueue<MeshEvent.BroadcastReceived>()

    init {
        scope.launch {
            rt.events.collect {
                when (it) {
                    is MeshEvent.PeerConnected -> connected.put(Unit)
                    is MeshEvent.SosReceived -> sos.put(it)
                    is MeshEvent.BroadcastReceived -> broadcasts.put(it)
                    else -> {}
                }
            }
        }
        rt.start()
    }

    /** Waits until the app has linked up with this phone. */
    fun awaitLink(): Boolean = connected.poll(30, TimeUnit.SECONDS) != null

    fun sendSos(text: String, at: GeoPoint) = runBlocking {
        rt.call { it.sendSos(text, at, 80, locatedAt = System.currentTimeMillis()) }
    }

    fun broadcast(text: String) = runBlocking { rt.call { it.sendBroadcast(text, lifetimeSec = 900) } }

    override fun close() {
        scope.cancel()
        rt.close()
    }
}
