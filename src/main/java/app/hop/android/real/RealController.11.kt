package app.hop.android.real

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.hop.android.i18n.tr
import app.hop.android.model.ChatItem
import app.hop.android.model.Draft
import app.hop.android.model.HopController
import app.hop.android.model.MessageTimer
import app.hop.android.model.SendResult
import app.hop.android.voice.VoiceRooms
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.SendFailure
import app.hop.core.model.ChatContentKind
import app.hop.core.model.PacketId
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.ProfileCard
import app.hop.mesh.OutgoingRecord
import app.hop.mesh.VoiceRoomInfo
import app.hop.runtime.MeshRuntime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RealController(context: Context) : HopController {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val main = Handler(Looper.getMainLooper())

    @Volatile internal var runtime: MeshRuntime? = null
    private lateinit var identity: IdentityKeys

    internal val chats = ChatStore(context.applicationContext, ::identityOrNull)

    private val unread = HashMap<String, Int>()
    private val readSent = HashSet<String>()

    /** Contacts this device has written to. */
    @Volatile private var wroteTo: Set<String> = emptySet()

    /**
     * Send failures by packet id, taken by [sendNow] when a send leaves no
     * outgoing record.
     */
    private val pendingFailures = LinkedHashMap<String, SendFailure>()

    internal val profiles = ConcurrentHashMap<String, ProfileCard>()

    val voice: VoiceRooms by lazy { VoiceRooms(this) }

    /** Assignments are not kept; the list is always reset to empty. */
    @Volatile var debugRooms: List<VoiceRoomInfo> = emptyList()
        set(value) { field = emptyList() }

    internal fun addLogAsync(text: String) {
        scope.launch { addLog(text) }
    }

    /**
     * Returns null until the identity is assigned.
     */
    internal fun identityOrNull(): IdentityKeys? =
        if (::identity.isInitialized) identity else null

    private fun onThread(block: suspend () -> Unit) {
        scope.launch { block() }
    }

    override fun send(to: String, draft: Draft, onResult: (SendResult) -> Unit) {
        onThread {
            val result = sendNow(to, draft)
            // Send work runs on the background scope, and the result is always delivered on the
            // main thread.
            main.post { onResult(result) }
        }
    }

    override fun resend(peer: String, id: String, onResult: (SendResult) -> Unit) {
        onThread {
            val old = chats.find(id)
            val result = if (old == null) {
                SendResult.Empty
            } else {
                // The stored image is read on the IO dispatcher.
                val img = if (old.hasImage) withContext(Dispatchers.IO) { loadImage(id) }
                          else null
                sendNow(peer, Draft(old.text, img))
            }
            main.post { onResult(result) }
        }
    }

    /** Runs on the worker thread. UI only via `main`. */
    private suspend fun sendNow(to: String, draft: Draft): SendResult {
        val rt = runtime ?: return SendResult.NotReady
        // Text that is only whitespace with no image counts as Empty.
        val text = draft.text.trim()
        if (text.isEmpty() && draft.image == null) return SendResult.Empty
        // Without a profile card there are no keys to encrypt to.
        val keys = profiles[to]?.keys ?: return SendResult.UnknownRecipient
        val timer = draft.timer
        val now = now()
        val expiresAt = if (timer != null && timer.kind == MessageTimer.Kind.TEMPORARY)
            now + timer.seconds else null
        val keepSeconds = if (timer != null && timer.kind == MessageTimer.Kind.DISAPPEARING)
            timer.seconds.toInt() else null
        val reply = draft.replyTo
        val content = ChatContent(
            kind        = if (draft.image != null) ChatContentKind.IMAGE else ChatContentKind.TEXT,
            // An image message may carry a caption, but an empty one is not sent
            // as an empty string.
            text        = text.ifEmpty { if (draft.image != null) null else "" },
            null,
            replyTo     = reply?.let { PacketId.fromHex(it.packetId) },
            image       = draft.image,
            imageMime   = if (draft.image != null) "image/webp" else null,
            ttlSeconds  = expiresAt?.let { it * 1000 },
            disappearAfterReadSec = keepSeconds,
            // Goes out together with the reference, so the recipient reads
            // what was quoted even if it has never seen it itself.
            replyPreview = reply?.preview?.take(200),
        )

        val outcome = rt.call {
            // Check before sending, so the reason for a refusal can be reported.
            checkMessage(keys, content)?.let { return@call Sent(null, null, it) }
            // Only a TEMPORARY timer passes a TTL to the runtime. With no timer, or a DISAPPEARING
            // one, the plain overload is used.
            val packetId = when (val ttl = timer?.takeIf { it.kind == MessageTimer.Kind.TEMPORARY }?.seconds) {
                null -> sendMessage(keys, content)
                else -> sendMessage(keys, content, ttl)
            }
            // The outgoing record is looked up while still inside the runtime call. If it is
            // missing, the send produced no record, and the failure comes from pendingFailures.
            val record = pendingOwnMessages().firstOrNull { it.packetId == packetId }
            Sent(packetId, record, null)
        }

        outcome.failure?.let { return SendResult.of(it) }
        val packetId = outcome.id ?: return SendResult.NotReady
        val record = outcome.record
            ?: return SendResult.of(pendingFailures.remove(packetId.toString())
                ?: SendFailure.TOO_LARGE)
        val msg = ChatItem(
            id = packetId.toString(),
            outgoing = true,
            text = text,
            kind = content.kind,
            image = draft.image,
            replyToId = reply?.id,
            replyPreview = content.replyPreview,
            createdAt = now,
            status = record.status,
            statusChangedAt = now,
            expiresAt = record.expiresAt / 1000,
            deleteAtSec = expiresAt,
            disappearAfterReadSec = keepSeconds,
        )
        // The message is saved before it goes into the in-memory store. wroteTo is recomputed
        // after the add, so it includes this contact.
        saveNewMessage(to, msg)
        chats.add(to, msg)
        wroteTo = chats.wroteTo()
        saveContact(to)
        return SendResult.Sent
    }

    /**
     * The failure field is set only when checkMessage refused the message, and then id and record
     * are null.
     */
    private class Sent(val id: PacketId?, val record: OutgoingRecord?, val failure: SendFailure?)

    private fun markRead(id: String, key: String) {
        val rt = runtime ?: return
        /**
         * Each message id is reported read at most once for the life of this controller. Repeated
         * calls return here.
         */
        if (!readSent.add(id)) return
        updateMessage(key, id) { m ->
            val deadline = MessageTimer.deleteAfterRead(m.disappearAfterReadSec, m.deleteAtSec, now())
            // The copy is made only when the deadline changes, so unchanged messages are returned
            // as they are.
            if (deadline == m.deleteAtSec) m else m.copy(deleteAtSec = deadline)
        }
        // The packet id is the part of the message id before any '~' suffix.
        val packetId = PacketId.fromHex(id.substringBefore('~'))
        /**
         * The remote read receipt is launched separately and not awaited. It uses the runtime
         * captured above.
         */
        scope.launch { rt.markReadRemote(packetId, key) }
    }

    internal fun readConversation(peer: String) {
        // Requests are not marked read.
        if (isRequest(peer)) return
        // The contact is saved only if it had an unread count.
        if (unread.remove(peer) != null) saveContact(peer)
        chats.get(peer)?.filter { !it.outgoing }?.forEach { markRead(it.id, peer) }
    }

    /** Display names of the transports by id. */
    private fun transportLabel(id: String): String = when (id) {
        "nearby" -> tr("Nearby Connections")
        "ble" -> tr("Bluetooth LE")
        "lan" -> tr("Ta sama sie\u0107 Wi\u2011Fi")
        "inet" -> tr("Internet (LTE / 5G / Wi\u2011Fi)")
        "aware" -> tr("Wi\u2011Fi Aware")
        else -> id
    }

    private companion object
}
