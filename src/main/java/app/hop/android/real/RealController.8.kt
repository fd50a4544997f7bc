package app.hop.android.real

import app.hop.android.AppPrefs
import app.hop.android.InternetMode
import app.hop.android.data.HopDatabase
import app.hop.android.i18n.tr
import app.hop.android.model.ChatItem
import app.hop.android.model.HopController
import app.hop.core.model.ChatContentKind
import app.hop.core.model.NodeId
import app.hop.core.protocol.ProfileCard
import app.hop.core.protocol.PushRegisterPayload
import app.hop.mesh.MeshEvent
import app.hop.mesh.SosBoard
import app.hop.runtime.MeshRuntime
import java.util.concurrent.ConcurrentHashMap

class RealController(
    internal val prefs: AppPrefs,
    internal val chats: ChatStore,
    private val unread: HashMap<String, Int>,
    private val readSent: HashSet<String>,
    internal val accepted: Set<String>,
    internal val blocked: Set<String>,
    internal val verified: Set<String>,
    internal val hiddenFrom: Set<String>,
    internal val profiles: ConcurrentHashMap<String, ProfileCard>,
    private val internet: InternetTransport,
    private val sosBoard: SosBoard,
) : HopController {

    internal lateinit var db: HopDatabase

    @Volatile internal var runtime: MeshRuntime? = null

    private var unseenSos = 0

    @Volatile private var wroteTo: Set<String> = emptySet()

    @Volatile private var friendIds: Set<NodeId> = emptySet()

    // Odebrana wiadomość: alarm SOS albo zwykła wiadomość czatu
    private fun onMessage(e: MeshEvent.MessageReceived) {
        val rt = runtime
        val peer = keyOf(e.sender)
        // Alarm SOS trafia na tablicę alarmów, nie do rozmowy
        val c = e.content
        val sosPacketId = e.packetId.toString()
        if (c.kind == ChatContentKind.SOS) {
            when (val change = sosBoard.applyMessage(e, nameOf(peer))) {
                is SosBoard.Change.Raised -> {
                    // Only a newly raised alarm bumps the counter; other board changes leave it
                    // alone.
                    unseenSos++
                    val alarm = change.alarm
                    notifier?.invoke(
                        HopNotification(
                            HopNotification.Kind.SOS,
                            alarm.packetId,
                            sosTitle(sosAuthor(alarm)),
                            (alarm.text ?: if (alarm.trust.isContact) tr("Twój kontakt potrzebuje pomocy") else tr("Ktoś spoza Twoich kontaktów wysłał Ci SOS")) +
                                if (alarm.location != null) tr(" · udostępnia lokalizację") else "",
                            high = true,
                        ),
                    )
                }
                else -> Unit
            }
            // Every exit path confirms delivery, including SOS, unknown id, expired and dropped
            // messages.
            rt?.confirmDelivered(e.packetId, e.sender)
            return
        }

        // With no id from incomingId, nothing is stored or notified.
        val id = chats.incomingId(sosPacketId, peer) ?: run {
            rt?.confirmDelivered(e.packetId, e.sender)
            return
        }
        val incoming = ChatItem(
            id = id, outgoing = false, text = c.text ?: "", atSec = now(), hops = e.hopCount,
            kind = c.kind, image = c.image,
            replyToId = c.replyTo?.toString(), replyPreview = c.replyPreview,
            deleteAtSec = c.deleteAt?.div(1000), disappearAfterReadSec = c.disappearAfterReadSec,
            sentAtSec = e.createdAt.floorDiv(1000),
        )
        // Wiadomość, której czas już minął, nie jest zapisywana ani zgłaszana; potwierdzamy tylko dostawę
        if (incoming.deleteAtSec != null && incoming.deleteAtSec <= now()) {
            rt?.confirmDelivered(e.packetId, e.sender)
            return
        }
        // Wiadomości od obcych podlegają osobnym limitom wiadomości i zdjęć
        val incoming2 = if (!isStranger(peer)) incoming else {
            val conv = chats.get(peer).orEmpty()
            // Only the peer's incoming items count toward the stranger limits; our replies do not.
            val strangerMsgs = conv.count { !it.outgoing }
            val strangerWithImage = conv.count { !it.outgoing && (it.hasImage) }
            val kept = when (
                StrangerBudget.verdict(
                    messagesSeen = strangerMsgs,
                    photosSeen = strangerWithImage,
                    carriesImage = incoming.image != null,
                    carriesText = incoming.text.isNotBlank(),
                )
            ) {
                StrangerBudget.Verdict.DROP -> {
                    addLog("pominięto wiadomość od obcego ${peer.take(8)}: limit dla obcych")
                    rt?.confirmDelivered(e.packetId, e.sender)
                    return
                }
                // The photo is stripped but the text stays, and the item is stored as plain text.
                StrangerBudget.Verdict.KEEP_WITHOUT_PHOTO -> incoming.copy(kind = ChatContentKind.TEXT, image = null, hasImage = false)
                else -> incoming
            }
            // Eviction runs only when a new stranger conversation is created. The incoming peer is
            // excluded from candidates, so it is never evicted to make room for itself.
            if (!chats.peers.contains(peer)) makeRoomForStranger(peer)
            kept
        }
        saveNewMessage(peer, incoming2)
        chats.add(peer, incoming2)
        val viewing = looking && openChat == peer
        val request = isRequest(peer)
        // Otwarta rozmowa jest od razu czytana, chyba że to prośba o kontakt;
        // w nieoglądanej rozmowie rośnie licznik nieprzeczytanych
        if (viewing && !request) markRead(id, peer) else if (!viewing) unread[peer] = (unread[peer] ?: 0) + 1
        saveContact(peer)
        rt?.confirmDelivered(e.packetId, e.sender)
        // Powiadomienie tylko dla rozmowy, której użytkownik właśnie nie ogląda
        if (!viewing) {
            val n = if (request) {
                val claim = impostorClaim(peer)
                if (claim != null) HopNotification(HopNotification.Kind.REQUEST, peer, tr("Prośba o kontakt · niezweryfikowany"), tr("„{0}” chce z Tobą pisać", claim))
                else HopNotification(HopNotification.Kind.REQUEST, peer, tr("Prośba o kontakt"), tr("{0} chce z Tobą pisać", notificationName(peer)))
            }
            else HopNotification(HopNotification.Kind.MESSAGE, peer, notificationName(peer), if (incoming2.disappearAfterReadSec != null) tr("Wiadomość znikająca") else incoming2.preview)
            notifier?.invoke(n)
        }
    }

    // Obcy: ani zweryfikowany, ani zaakceptowany, ani nikt, do kogo pisaliśmy
    private fun isStranger(nodeId: String) = nodeId !in verified && nodeId !in accepted && nodeId !in wroteTo

    // Usuwa najstarsze rozmowy z obcymi, gdy przekroczą limit
    private fun makeRoomForStranger(newPeer: String) {
        val strangers = chats.peers.filter {
            it != newPeer && it !in verified && it !in accepted && it !in wroteTo
        }
        val lastSeen = strangers.associateWith { peer ->
            chats.get(peer)?.maxOfOrNull { it.atSec } ?: 0L
        }
        StrangerBudget.evict(lastSeen).forEach { peer ->
            // Razem z rozmową znikają znaczniki odczytu i licznik nieprzeczytanych
            chats.removeConversation(peer).forEach { readSent.remove(it.id) }
            unread.remove(peer)
            db.app().deleteConversation(peer)
            // Wpis zablokowanego zostaje zapisany, pozostałych jest kasowany
            if (peer in blocked) saveContact(peer) else db.app().deleteContact(peer)
            addLog("usunięto najstarszą rozmowę z obcym ${peer.take(8)}: limit rozmów z obcymi")
        }
    }

    // Przelicza listę znajomych i przekazuje ją silnikowi sieci
    internal suspend fun syncFriends() {
        val wroteTo = chats.wroteTo(); this.wroteTo = wroteTo
        val friends = Relations.friends(verified, accepted, wroteTo, blocked, hiddenFrom)
            .map { NodeId.fromHex(it) }.toSet()
        friendIds = friends
        runtime?.call { it.setFriends(friends) }
    }

    // Pobiera wizytówki znane silnikowi i przyjmuje te nowsze od zapisanych
    internal suspend fun refresh() {
        val rt = runtime ?: return
        // This runs first so that wroteTo below, and isStranger, see the current set.
        syncFriends()
        val related = Relations.related(verified, accepted, wroteTo)
        for (p in rt.call { it.knownProfiles() }) {
            val key = p.nodeId.hex()
            val old = profiles[key]
            // Nie starsza ani równa wizytówka i nie ukryta w miejsce jawnej u powiązanego kontaktu
            if (old != null && (old.issuedAt >= p.issuedAt || p.hidden && !old.hidden && key in related)) continue
            profiles[key] = p
            // Zmieniona wizytówka znanego kontaktu trafia też do bazy
            if (old != null && (chats.peers.contains(key) || key in verified || key in accepted || key in blocked)) saveContact(key)
        }
        publish()
    }

    // Obecność leci od razu po pojawieniu się łączności, potem najwyżej co 300 s
    private var lastPresenceSec = 0L
    private var presenceLinkUp = false

    internal suspend fun presenceTick() {
        val up = internet.connected && prefs.state.value.internetMode == InternetMode.ALWAYS
        val now = now()
        val firstStep = up && !presenceLinkUp
        presenceLinkUp = up
        // Presence goes out at once on the step where the link comes up, then at most every 300 s.
        // For example, up at 1000 sends, 1200 skips, 1300 sends. The flag is updated before this
        // check, so a drop followed by a reconnect sends again immediately.
        if (!up || (!firstStep && now - lastPresenceSec < 300L)) return
        lastPresenceSec = now

        val keys = Relations.presenceTargets(verified, blocked, hiddenFrom)
            .mapNotNull { profiles[it]?.keys }
        // With no profile keys, the runtime is not called.
        if (keys.isEmpty()) return
        runtime?.call { for (k in keys) it.sendPresence(k, back = true) }
    }

    fun setPushRegistration(reg: PushRegisterPayload?) {
        onThread {
            // The registration is stored even with no runtime, so it is kept for later.
            pushReg = reg
            runtime?.call { engine -> engine.setPushRegistration(reg) }
        }
    }

    @Volatile private var notifier: ((HopNotification) -> Unit)? = null

    internal var openChat: String? = null

    @Volatile private var pushReg: PushRegisterPayload? = null
}
