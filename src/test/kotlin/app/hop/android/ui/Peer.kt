package app.hop.android.ui

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.ContactCode
import app.hop.core.model.ChatContentKind
import app.hop.core.model.GeoPoint
import app.hop.core.model.TransportKind
import app.hop.core.protocol.ChatContent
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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The other phone of the UI tests: a pure-JVM mesh node on a loopback LAN port that the app dials as
 * its saved peer ([onLan]), or only on a relay ([onRelay]).
 */
class Peer private constructor(name: String, transport: MeshTransport, val port: Int, acceptAll: Boolean) : AutoCloseable {
    private val crypto = BouncyCastleCrypto()
    private val identity = crypto.generateIdentity()
    /** This phone's node key as the app's ring and alarms name it. */
    val key: String = identity.nodeId.hex()
    private val rt = MeshRuntime(
        identity, name, crypto, InMemoryMeshStore(), listOf(transport),
        // Like a phone that takes contact requests: private messages from anyone are let in.
        onEngineCreated = { if (acceptAll) it.setAcceptPrivateMessage { true } },
    )
    private val scope = CoroutineScope(Dispatchers.Default)
    private val connected = LinkedBlockingQueue<Unit>()
    /** Texts of the messages this phone got. */
    val received = LinkedBlockingQueue<String>()
    /** Profiles this phone learned, newest last. */
    val profiles = LinkedBlockingQueue<ProfileCard>()
    val sos = LinkedBlockingQueue<MeshEvent.SosReceived>()
    val broadcasts = LinkedBlockingQueue<MeshEvent.BroadcastReceived>()
    /** Status changes of the messages this phone sent (delivered, read). */
    val statuses = LinkedBlockingQueue<MeshEvent.MessageStatusChanged>()

    init {
        scope.launch {
            rt.events.collect {
                when (it) {
                    is MeshEvent.MessageReceived -> { rt.confirmDelivered(it.packetId, it.sender); received.put(it.content.text.orEmpty()) }
                    is MeshEvent.ProfileLearned -> profiles.put(it.profile)
                    is MeshEvent.PeerConnected -> connected.put(Unit)
                    is MeshEvent.SosReceived -> sos.put(it)
                    is MeshEvent.BroadcastReceived -> broadcasts.put(it)
                    is MeshEvent.MessageStatusChanged -> statuses.put(it)
                    else -> {}
                }
            }
        }
        rt.start()
        runBlocking { while (!rt.engineRunning()) delay(10) }
    }

    /** Waits until the app has linked up with this phone. */
    fun awaitLink(): Boolean = connected.poll(30, TimeUnit.SECONDS) != null

    /** This phone's contact code, as its "my code" sheet would show it. */
    fun code(): String = runBlocking { rt.currentInvite().code }

    /** The same card as a contact link. */
    fun link(): String = runBlocking { rt.currentInvite().link }

    /** Adds [code] (the app's) as a pasted contact and writes [text] to it. */
    fun write(code: String, text: String) = runBlocking {
        val card = requireNotNull(rt.importContact(code, ContactCode.Origin.PASTED).card)
        rt.call { it.sendMessage(card.keys, ChatContent(ChatContentKind.TEXT, text = text)) }
    }

    /** Takes the app (by its [code]) as a friend, so its private messages are accepted. */
    fun befriend(code: String) = runBlocking {
        val card = requireNotNull(rt.importContact(code, ContactCode.Origin.PASTED).card)
        rt.call { it.setFriends(setOf(card.nodeId)) }
    }

    fun sendSos(text: String, at: GeoPoint) = runBlocking {
        rt.call { it.sendSos(text, at, 80, locatedAt = System.currentTimeMillis()) }
    }

    fun broadcast(text: String) = runBlocking { rt.call { it.sendBroadcast(text, lifetimeSec = 900) } }

    override fun close() {
        scope.cancel()
        rt.close()
    }

    companion object {
        fun onLan(name: String, acceptAll: Boolean = false): Peer {
            val port = ServerSocket(0).use { it.localPort }
            return Peer(name, TcpTransport(port = port, id = "lan", kind = TransportKind.LOCAL_NETWORK), port, acceptAll)
        }

        fun onRelay(name: String, relay: String): Peer {
            val address = RelayAddress.parse(relay)!!
            val tcp = TcpTransport(
                port = null, id = "inet", kind = TransportKind.INTERNET,
                staticPeers = listOf(InetSocketAddress.createUnresolved(address.host, address.port)),
                sslFactory = address.socketFactory(),
            )
            return Peer(name, tcp, 0, false)
        }
    }
}
