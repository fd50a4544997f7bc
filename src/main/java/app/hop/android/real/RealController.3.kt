package app.hop.android.real

import app.hop.android.data.ContactRow
import app.hop.android.data.HopDatabase
import app.hop.android.data.MessageRow
import app.hop.android.model.ChatItem
import app.hop.android.model.HopController
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.verifyProfile
import app.hop.core.model.MessageStatus
import app.hop.core.protocol.ProfileCard
import java.util.concurrent.ConcurrentHashMap

class RealController : HopController {

    private companion object

    override fun dismissReverify() {
        onThread {
            reverify = emptyList()
            sealed.write("reverify", null)
        }
    }

    internal lateinit var db: HopDatabase
    private val crypto = BouncyCastleCrypto()
    internal val chats = ChatStore()
    private val unread = HashMap<String, Int>()
    private val readSent = HashSet<String>()
    internal val accepted: MutableSet<String> = mutableSetOf()
    internal val blocked: MutableSet<String> = mutableSetOf()
    internal val verified: MutableSet<String> = mutableSetOf()
    internal val mutual = HashSet<String>()
    internal val nicknames = HashMap<String, String>()
    internal val hiddenFrom: MutableSet<String> = mutableSetOf()
    internal val nearbyMuted = HashSet<String>()
    private val verifiedAt = HashMap<String, Long>()

    private class FullName(val name: String?, val at: Long)
    private val fullNames = HashMap<String, FullName>()
    @Volatile private var wroteTo: Set<String>? = null
    internal val profiles = ConcurrentHashMap<String, ProfileCard>()
    private val broadcasts = BroadcastLog()

    private val pasted: MutableSet<String> = mutableSetOf()
    private var reverify: List<String> = emptyList()

    private fun restore() {
        for (c in db.app().contacts()) {
            if (c.verified) this.verified += c.key
            if (c.pasted && !c.verified) pasted += c.key
            if (c.accepted) this.accepted += c.key
            if (c.blocked) this.blocked += c.key
            // A mutual mark counts only for a verified contact. `saveContact` applies the same
            // rule when writing.
            if (c.mutual && c.verified) this.mutual += c.key
            c.nickname?.let { nicknames[c.key] = it }
            if (c.hiddenFrom) hiddenFrom += c.key
            if (c.nearbyMuted) this.nearbyMuted += c.key
            c.verifiedAt?.takeIf { c.verified }?.let { verifiedAt[c.key] = it }
            // A cleared name with a nonzero timestamp is kept, so its time survives.
            if (c.fullName != null || c.fullNameAt > 0) {
                fullNames[c.key] = FullName(c.fullName, c.fullNameAt)
            }
            if (c.unread > 0) unread[c.key] = c.unread
            c.card?.let {
                // A card that fails to decode or whose signature does not verify is dropped. The
                // contact itself is still restored.
                runCatching { ProfileCard.decode(it) }.getOrNull()
                    ?.takeIf { crypto.verifyProfile(it) }?.let { profiles[c.key] = it }
            }
        }
        for (m in db.app().messageMeta()) {
            chats.add(
                m.peer,
                ChatItem(
                    id = m.id,
                    outgoing = m.outgoing,
                    text = m.text,
                    atSec = m.atSec,
                    status = m.status?.let { runCatching { MessageStatus.valueOf(it) }.getOrNull() },
                    statusAtSec = m.statusAtSec,
                    expiresAtSec = m.expiresAtSec,
                    hops = m.hops,
                    kind = runCatching {
                        // An unknown kind falls back to TEXT. Unknown status or failure names
                        // become null.
                        app.hop.core.model.ChatContentKind.valueOf(m.kind)
                    }.getOrDefault(app.hop.core.model.ChatContentKind.TEXT),
                    replyToId = m.replyToId,
                    replyPreview = m.replyPreview,
                    deleteAtSec = m.deleteAtSec,
                    disappearAfterReadSec = m.disappearAfterReadSec,
                    hasImage = m.hasImage,
                    failure = m.failure?.let { f ->
                        app.hop.core.crypto.SendFailure.values().firstOrNull { it.name == f }
                    },
                    sentAtSec = m.sentAtSec ?: m.atSec,
                ),
            )
            if (m.readSent) readSent += m.id
        }
        // Computed only after every message has been loaded into `chats`.
        wroteTo = chats.wroteTo()
        reviewLegacyVerified()
    }

    /** Jednorazowy przegląd kontaktów zweryfikowanych w starszych wersjach,
     *  potem wczytanie listy kontaktów do ponownego zeskanowania. */
    private fun reviewLegacyVerified() {
        // The flag is set only after the re-verification list is stored. If that write fails, the
        // method returns with `verified` unchanged, so the review runs again next start and no
        // contact loses its mark unrecorded.
        if (!recovery.getBoolean("legacyVerifiedReviewed", false)) {
            val j = LegacyVerified.review(verified, pasted)
            if (j.legacy.isNotEmpty() &&
                !sealed.write("reverify", j.legacy.joinToString("\n")) ) {
                // Returning here also skips loading `reverify`, leaving it empty for this run.
                android.util.Log.w("HopController", "could not save the re-verification list; trying again at the next start"); return
            }
            // `verified` and `pasted` must be updated before `saveContact`, because the saved row
            // reads these sets.
            verified.retainAll(j.verified)
            pasted += j.pasted
            j.legacy.forEach { saveContact(it) }
            // `commit()` writes synchronously, so the flag is on disk before the list is loaded
            // below.
            recovery.edit().putBoolean("legacyVerifiedReviewed", true).commit()
            if (j.legacy.isNotEmpty()) addLog("kontakty zweryfikowane przed 1.0.0 (16): ${j.legacy.size} — do ponownego zeskanowania")
        }
        val rv = (sealed.read("reverify") as? SealedPrefs.Read.Value)?.text.orEmpty()
        // Blank lines and keys that have since been verified again are dropped.
        reverify = rv.lines().filter { it.isNotBlank() && it !in verified }
    }

    internal fun saveContact(key: String) {
        val f = fullNames[key]
        db.app().upsertContact(ContactRow(
            key, profiles[key]?.encode(), verified.contains(key), accepted.contains(key),
            blocked.contains(key), unread[key] ?: 0, pasted.contains(key),
            mutual.contains(key) && verified.contains(key),
            nicknames[key], f?.name, f?.at ?: 0L,
            hiddenFrom.contains(key),
            verifiedAt[key]?.takeIf { key in verified },
            nearbyMuted.contains(key),
        ))
    }
    private fun saveNewMessage(peer: String, m: ChatItem) {
        db.app().upsertMessage(MessageRow(m.id, peer, m.outgoing, m.text, m.atSec, m.status?.name,
            m.statusAtSec, m.expiresAtSec, m.hops, readSent.contains(m.id),
            m.kind.name, m.image, m.replyToId, m.replyPreview, m.deleteAtSec,
            m.disappearAfterReadSec, m.failure?.name, m.sentAtSec))
    }
    /** Zmiana statusu istniejącej wiadomości — tylko mały UPDATE. */
    private fun saveState(m: ChatItem) {
        // Only state columns are rewritten. New messages go through `saveNewMessage`.
        db.app().updateMessageState(m.id, m.status?.name, m.statusAtSec,
            m.expiresAtSec, readSent.contains(m.id), m.deleteAtSec, m.failure?.name)
    }

    private fun updateMessage(peer: String, id: String, change: (ChatItem) -> ChatItem) {
        // Nothing is saved when `chats.update` finds no such message and returns null.
        chats.update(peer, id, change)?.let { saveState(it) }
    }

    /** Usuwa wiadomości, którym minął czas usunięcia (deleteAtSec). */
    internal fun sweepExpired() {
        val now = now()
        broadcasts.sweep(now)
        // Null `deleteAtSec` never expires. A deadline equal to `now` does.
        for ((_, item) in chats.removeWhere { it.deleteAtSec.let { d -> d != null && d <= now } }) {
            db.app().deleteMessage(item.id)
            // Keeps `readSent` from holding ids of deleted messages.
            readSent.remove(item.id)
        }
    }
}
