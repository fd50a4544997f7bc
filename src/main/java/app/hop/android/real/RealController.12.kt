package app.hop.android.real

import app.hop.android.AppPrefs
import app.hop.android.data.HopDatabase
import app.hop.android.i18n.tr
import app.hop.android.model.Draft
import app.hop.android.model.HopController
import app.hop.android.service.OpenTarget
import app.hop.core.protocol.ProfileCard
import app.hop.mesh.BatteryProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RealController(
    private val prefs: AppPrefs,
    private val database: () -> HopDatabase,
    private val scope: CoroutineScope,
) : HopController {
    private companion object

    private lateinit var db: HopDatabase

    @Volatile
    private var notifier: ((HopNotification) -> Unit)? = null

    // otwarty czat
    private var openChat: String? = null

    private val chats = ChatStore()
    private val unread = HashMap<String, Int>()
    private val readSent = HashSet<String>()
    private val accepted = mutableSetOf<String>()
    private val blocked = mutableSetOf<String>()
    private val verified = mutableSetOf<String>()
    private val nearbyMuted = HashSet<String>()
    private val nearby = NearbyFriends()

    @Volatile
    private var wroteTo: Set<String> = emptySet()

    private val profiles = ConcurrentHashMap<String, ProfileCard>()

    @Volatile
    private var overMesh: Set<String> = emptySet()

    override suspend fun messageImage(id: String?): ByteArray? {
        // Before the database is assigned this returns null without waiting, and any read failure
        // also becomes null rather than an exception.
        if (!::db.isInitialized) return null
        return withContext(Dispatchers.IO) { runCatching { db.app().image(id) }.getOrNull() }
    }

    override fun deleteMessage(peer: String, id: String) {
        onThread {
            chats.remove(peer, id)
            readSent.remove(id)
            db.app().deleteMessage(id)
            // The set is rebuilt and replaced as a whole, so readers of this volatile field on
            // other threads never see it half-updated.
            wroteTo = chats.wroteTo()
        }
    }

    override fun deleteConversation(peer: String) {
        onThread {
            // Drop the read-receipt marks of every removed message so readSent keeps no ids of
            // deleted messages.
            chats.removeConversation(peer).forEach { readSent.remove(it.id) }
            unread.remove(peer)
            db.app().deleteConversation(peer)
            wroteTo = chats.wroteTo()
            saveContact(peer)
        }
    }

    override fun openChat(peer: String?) {
        onThread {
            openChat = peer
            // While the UI is locked, opening a chat only records it; nothing is marked read.
            if (peer != null && !uiLocked) readConversation(peer)
        }
    }

    // ── prośby o kontakt ─────────────────────────────────────────────────────

    override fun acceptRequest(peer: String) {
        onThread {
            accepted.add(peer)
            saveContact(peer)
            // An accepted request counts as read only if that chat is open and visible.
            if (looking && openChat == peer) readConversation(peer)
        }
    }

    override fun rejectRequest(peer: String) {
        onThread {
            chats.removeConversation(peer).forEach { readSent.remove(it.id) }
            unread.remove(peer)
            db.app().deleteConversation(peer)
            wroteTo = chats.wroteTo()
            saveContact(peer)
        }
    }

    // ── blokada ──────────────────────────────────────────────────────────────

    override fun setBlocked(peer: String, value: Boolean) {
        onThread {
            if (value) blocked.add(peer) else blocked.remove(peer)
            // The in-memory set changes first; the database write runs on IO and the block resumes
            // after it.
            withContext(Dispatchers.IO) { db.app().setBlocked(peer, value) }
            // Blocking clears the unread count; unblocking does not restore it.
            if (value) unread.remove(peer)
            saveContact(peer)
            if (value) addLog("zablokowany: ${peer.take(8)}")
        }
    }

    override fun setHiddenFrom(peer: String, value: Boolean) {
        onThread {
            if (value) hiddenFrom.add(peer) else hiddenFrom.remove(peer)
            saveContact(peer)
        }
    }

    // ── Znajomi w pobliżu ────────────────────────────────────────────────────

    override fun setNearbyMuted(peer: String, muted: Boolean) {
        onThread { if (muted) nearbyMuted.add(peer) else nearbyMuted.remove(peer) }
    }

    /**
     * Each entry is (key, viaTor, shared), as destructured in nearbyTick.
     */
    private var meshNodes: List<Triple<String, Boolean, Boolean>> = emptyList()

    fun nearbyTick() {
        val reach = meshNodes.map { (k, viaTor, shared) ->
            val isFriend = isContactKey(k) && k !in blocked
            NearbyFriends.Reach(k, viaTor, shared, isFriend, k !in nearbyMuted)
        }
        val opened = nearby.observe(
            System.currentTimeMillis(),
            reach,
            friends = prefs.state.value.nearbyFriends,
            openChat = openChat.takeIf { looking },
        )
        opened.forEach { k ->
            addLog("znajomy w pobliżu: ${k.take(8)}")
            notifier?.invoke(HopNotification(
                kind = HopNotification.Kind.NEARBY,
                chatId = k,
                title = tr("{0} jest w pobliżu", notificationName(k)),
                body = tr("Znów jesteście w tej samej sieci HOP — możesz napisać."),
            ))
        }
    }

    // ── Test rozwoju ─────────────────────────────────────────────────────────
    // Wiadomości testu idą przez zwykłe [sendNow].

    override fun startDevTest(peer: String, everySec: Int, hours: Int?, vanish: Boolean) {
        onThread {
            // Silently does nothing unless dev mode is on, the key is a node key and the peer
            // passes devTestContact.
            if (!prefs.state.value.devMode || !OpenTarget.isNodeKey(peer) || !devTestContact(peer)) return@onThread
            val started = devTest.start(
                peer, everySec, hours, System.currentTimeMillis(),
                verified = peer in verified, vanish = vanish)
            if (started) addLog("test: start → ${peer.take(8)} co $everySec s" +
                if (vanish) " (znikają 1 dzień po odczytaniu)" else "")
            // devTestTick returns at once if the test is not running.
            devTestTick() // natychmiastowa pierwsza wysyłka
        }
    }

    override fun stopDevTest() {
        onThread { devTest.stop(); addLog("test: zatrzymany") }
    }

    /** Oprócz rangi kontaktu liczy się TAKŻE wpis w [profiles]. */
    private fun devTestContact(peer: String): Boolean =
        isContactKey(peer) && peer !in blocked && profiles[peer] != null

    private suspend fun devTestTick() {
        if (!devTest.running) return
        // One timestamp drives both the schedule and the message label.
        val now = System.currentTimeMillis()
        devTest.tick(
            nowMs = now,
            devMode = prefs.state.value.devMode,
            verify = ::devTestContact,
            weVerified = { it in verified && it !in blocked },
            weTor = { it in overMesh },
            saver = effectiveProfile() == BatteryProfile.BATTERY_SAVER,
            { n -> "test #$n · $now" },
        ) { to, text, strict ->
            sendNow(to, Draft(text, ttlHours = DevTestSchedule.timer(strict)))
        }
    }
}
