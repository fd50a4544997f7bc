package app.hop.android.ui.chats

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.ContactCode
import app.hop.core.model.ChatContentKind
import app.hop.core.model.TransportKind
import app.hop.core.protocol.ChatContent
import app.hop.mesh.InMemoryMeshStore
import app.hop.mesh.MeshEvent
import app.hop.runtime.MeshRuntime
import app.hop.transport.tcp.TcpTransport
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The other phone: a pure-JVM mesh node listening on a loopback TCP port that the app dials. */
class PeerPhone(name: String) : AutoCloseable {
    private val crypto = BouncyCastleCrypto()
    val port: Int = ServerSocket(0).use { it.localPort }
    private val rt = MeshRuntime(
        crypto.generateIdentity(), name, crypto, InMemoryMeshStore(),
        listOf(TcpTransport(port = port, id = "lan", kind = TransportKind.LOCAL_NETWORK)),
        // Like a phone that takes contact requests: private messages from anyone are let in.
        onEngineCreated = { it.setAcceptPrivateMessage { true } },
    )
    private val scope = CoroutineScope(Dispatchers.Default)
    /** Texts of the messages this phone got. */
    val received = LinkedBlockingQueue<String>()

    init {
        scope.launch {
            rt.events.filterIsInstance<MeshEvent.MessageReceived>().collect {
                rt.confirmDelivered(it.packetId, it.sender)
                received.put(it.content.text.orEmpty())
            }
        }
        rt.start()
    }

    /** This phone's contact code, as its "my code" sheet would show it. */
    fun code(): String = runBlocking { rt.currentInvite().code }

    /** The same card as a contact link. */
    fun link(): String = runBlocking { rt.currentInvite().link }

    /** Adds [code] (the app's) as a pasted contact and writes [text] to it. */
    fun write(code: String, text: String) = runBlocking {
        val card = requireNotNull(rt.importContact(code, ContactCode.Origin.PASTED).card)
        rt.call { it.sendMessage(card.keys, ChatContent(ChatContentKind.TEXT, text = text)) }
    }

    override fun close() {
        scope.cancel()
        rt.close()
    }
}
