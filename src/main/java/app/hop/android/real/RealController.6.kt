package app.hop.android.real

import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.model.BroadcastItem
import app.hop.android.model.HopController
import app.hop.android.model.InviteUi
import app.hop.android.model.MessageTimer
import app.hop.android.verify.Connection
import app.hop.android.verify.Connections
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.SendFailure
import app.hop.core.model.MessageStatus
import app.hop.core.model.ProfileText
import app.hop.core.nfc.NfcCredentials
import app.hop.mesh.MeshEvent
import app.hop.mesh.SosBoard
import app.hop.runtime.MeshRuntime

class RealController : HopController {
    private lateinit var identity: IdentityKeys
    private val fullNames = HashMap<String, FullName>()
    // Peers whose verification is complete in both directions.
    internal val mutual = hashSetOf<String>()

    internal val verified = mutableSetOf<String>()

    internal val blocked = mutableSetOf<String>()

    private var inviteEpoch = 0

    private var newBroadcasts = false

    private val pendingFailures = LinkedHashMap<String, SendFailure>() // packet id -> send failure

    @Volatile private var notifier: ((HopNotification) -> Unit)? = null
    private var unseenSos = 0

    @Volatile internal var runtime: MeshRuntime? = null

    internal val chats: ChatStore
    private val celebrations: Connections
    private val broadcasts: BroadcastLog
    private val sosBoard: SosBoard
    private val partner: PartnerFeature

    private companion object

    internal suspend fun onEvent(e: MeshEvent) {
        when (e) {
            is MeshEvent.MessageReceived -> onMessage(e)
            is MeshEvent.MessageStatusChanged -> {
                val pid = e.packetId.toString()
                val peer = chats.peerOf(pid)
                if (peer == null) {
                    // No chat holds this packet: keep the failure for a later lookup.
                    val failure = e.failure
                    if (failure != null) {
                        // A repeated failure for the same packet replaces the value but keeps its
                        // first insertion position, so eviction goes by first arrival.
                        pendingFailures[pid] = failure
                        // Bounded: only the latest 64 failures are kept.
                        while (pendingFailures.size > 64) pendingFailures.remove(pendingFailures.keys.first())
                    }
                    // This returns before publish(), so an unmatched status change never
                    // republishes state.
                    return
                }
                updateMessage(peer, pid) { m ->
                    val failure = e.failure ?: m.failure
                    // Delete-after-read starts its clock when the message is read.
                    val deleteAt = if (e.status == MessageStatus.READ)
                        MessageTimer.deleteAfterRead(m.disappearAfterReadSec, m.deleteAtSec, now()) else m.deleteAtSec
                    m.copy(status = e.status, statusAtSec = now(), deleteAtSec = deleteAt, failure = failure)
                }
            }
            is MeshEvent.BroadcastReceived -> {
                // The card name, when present, wins over the payload's display name.
                val key = keyOf(e.sender); val nm = e.cardName ?: e.payload.displayName
                broadcasts.add(BroadcastItem(
                    packetId = e.packetId.toString(),
                    author = Author.of(e.senderTrust, nameOf(key), nm, e.fingerprint),
                    senderKey = key, senderName = nm, text = e.payload.text,
                    hopCount = e.hopCount, receivedAtSec = now(),
                    ttlEndsAtSec = e.expiresAt / 1000, isOwn = false))
                newBroadcasts = true
            }
            is MeshEvent.SosReceived -> {
                when (val change = sosBoard.apply(e)) {
                    is SosBoard.Change.Raised -> {
                        // Only a newly raised alarm counts as unseen and notifies; other board
                        // changes are ignored here.
                        unseenSos += 1
                        val alarm = change.alarm
                        val loc = if (alarm.location == null) "" else tr(" · udostępnia lokalizację")
                        val author = sosAuthor(alarm)
                        notifier?.invoke(HopNotification(
                            kind = HopNotification.Kind.SOS,
                            key = alarm.packetId,
                            title = sosTitle(author),
                            body = (alarm.text ?: tr("Ktoś w pobliżu potrzebuje pomocy ({0} hop)", alarm.hops)) + loc,
                            // Alarms from contacts and private alarms are paged.
                            paged = author.isContact || alarm.private,
                        ))
                    }
                    else -> Unit
                }
            }
            is MeshEvent.ContactVerified -> onContactVerified(e)
            is MeshEvent.VerifyAcknowledged -> onVerifyAcknowledged(e)
            is MeshEvent.FullNameReceived -> onFullName(e)
            is MeshEvent.PartnerLearned -> {
                // Block the node whose partner id the user has blocked.
                if (partner.choices.blocked.containsKey(e.cert.partnerId.hex())) blockNode(keyOf(e.node), true)
            }
            is MeshEvent.Log -> addLog(e.text)
            else -> Unit
        }
        publish()
    }

    /** The current invite for display, or null when there is no runtime or the lookup fails. */
    override suspend fun currentInvite(): InviteUi? {
        val rt = runtime ?: return null
        val invite = runCatching { rt.currentInvite() }.getOrNull() ?: return null
        return InviteUi(invite.link, invite.issuedAt, invite.rotateAt, invite.expiresAt)
    }

    /** The NFC credentials, or null when there is no runtime or the lookup fails. */
    override suspend fun nfcCredentials(): NfcCredentials? {
        val rt = runtime ?: return null
        return runCatching { rt.nfcCredentials() }.getOrNull()
    }

    private class FullName(val name: String, val at: Long)

    private fun onFullName(e: MeshEvent.FullNameReceived) {
        val key = keyOf(e.sender)
        val known = fullNames[key]
        // Only a name at least as new as the known one is accepted.
        if (known == null || known.at <= e.createdAt) {
            fullNames[key] = FullName(ProfileText.fullName(e.fullName), e.createdAt)
            // The name is persisted only for contacts or peers with a chat; others stay in memory
            // only.
            if (isContactKey(key) || key in chats.peers) saveContact(key)
        }
    }

    private suspend fun onContactVerified(e: MeshEvent.ContactVerified) {
        val key = keyOf(e.sender)
        if (key == identity.nodeId.hex()) {
            // Our own node is never added as a contact.
            return
        }
        // Blocked senders are dropped before any contact, log or invite state changes.
        if (key in blocked) return
        // Read before addContactNow, which may make the key a contact.
        val wasContact = isContactKey(key)
        addContactNow(e.card, scannedInPerson = true)
        mutual += key; saveContact(key)
        withdrawFullName(key)
        inviteEpoch += 1              // our own invite was used
        addLog("${cardName(key)} (${key.take(8)}) zeskanował(a) nasz kod — weryfikacja obustronna")
        val name = nameOf(key)
        // When confirm returns true, neither a new celebration nor a notification follows.
        if (celebrations.confirm(key)) return
        // The celebration is shown in the app only while looking; otherwise the user gets a
        // notification.
        if (looking) celebrations.add(key = key, name = name,
            fp = e.fingerprint, kind = Connection.Kind.SCANNED_ME, wasContact = wasContact)
        else notifier?.invoke(HopNotification(HopNotification.Kind.CONNECTED, key,
            tr("Nowa znajomość"), tr("{0} zeskanował(a) Twój kod — jesteście znajomymi", name)))
    }

    private suspend fun onVerifyAcknowledged(e: MeshEvent.VerifyAcknowledged) {
        val key = keyOf(e.owner)
        // Mutual status is granted only to peers still in verified; late acknowledgements are
        // logged and dropped.
        if (key !in verified) { addLog("potwierdzenie od ${key.take(8)}, który nie jest już zweryfikowany — pominięte"); return }
        mutual += key; saveContact(key); withdrawFullName(key); addLog("${cardName(key)} (${key.take(8)}) potwierdził(a) weryfikację")
        // Unlike onContactVerified, nothing is notified when not looking.
        if (!celebrations.confirm(key) && looking) celebrations.add(key, nameOf(key), e.owner.fingerprint(), Connection.Kind.CONFIRMED)
    }
}
