package app.hop.android.ui.you

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.ContactCode
import app.hop.core.model.TransportKind
import app.hop.core.protocol.ProfileCard
import app.hop.mesh.InMemoryMeshStore
import app.hop.mesh.MeshEvent
import app.hop.runtime.MeshRuntime
import app.hop.runtime.MeshTransport
import app.hop.transport.tcp.RelayAddress
import app.hop.transport.tcp.TcpTransport
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Another phone as a pure-JVM mesh node: on a loopback LAN port, or only on a relay. */
class YouPeer private constructor(name: String, transport: MeshTransport, val port: Int) : AutoCloseable {
    private val crypto = BouncyCastleCrypto()
    private val rt = MeshRuntime(crypto.generateIdentity(), name, crypto, InMemoryMeshStore(), listOf(transport))
    private val scope = CoroutineScope(Dispatchers.Default)
    /** Texts of the messages this node got. */
    val received = LinkedBlockingQueue<String>()
    /** Profiles this node learned, newest last. */
    val profiles = LinkedBlockingQueue<ProfileCard>()

    init {
        scope.launch {
            rt.events.collect {
                when (it) {
                    is MeshEvent.MessageReceived -> { rt.confirmDelivered(it.packetId, it.sender); received.put(it.content.text.orEmpty()) }
                    is MeshEvent.ProfileLearned -> profiles.put(it.profile)
                    else -> {}
                }
            }
        }
        rt.start()
        runBlocking { while (!rt.engineRunning()) delay(10) }
    }

    fun code(): String = runBlocking { rt.currentInvite().code }

    /** Takes the app (by its [code]) as a friend, so its private messages are accepted. */
    fun befriend(code: String) = runBlocking {
        val card = requireNotNull(rt.importContact(code, ContactCode.Origin.PASTED).card)
        rt.call { it.setFriends(setOf(card.nodeId)) }
    }

    override fun close() {
        scope.cancel()
        rt.close()
    }

    companion object {
        fun onLan(name: String): YouPeer {
            val port = ServerSocket(0).use { it.localPort }
            return YouPeer(name, TcpTransport(port = port, id = "lan", kind = TransportKind.LOCAL_NETWORK), port)
        }

        fun onRelay(name: String, relay: String): YouPeer {
            val address = RelayAddress.parse(relay)!!
            val tcp = TcpTransport(
                port = null, id = "inet", kind = TransportKind.INTERNET,
                staticPeers = listOf(InetSocketAddress.createUnresolved(address.host, address.port)),
                sslFactory = address.socketFactory(),
            )
            return YouPeer(name, tcp, 0)
        }
    }
}
