package app.hop.android.real

import android.content.Context
import app.hop.android.AppPrefs
import app.hop.android.data.HopDatabase
import app.hop.android.model.Author
import app.hop.android.model.BroadcastItem
import app.hop.android.model.HopController
import app.hop.android.partner.PartnerUi
import app.hop.android.verify.Connections
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.NodeId
import app.hop.core.model.SenderTrust
import app.hop.core.protocol.ProfileCard
import app.hop.mesh.MeshEngine
import app.hop.runtime.MeshRuntime
import java.util.concurrent.ConcurrentHashMap

class RealController(private val context: Context) : HopController {
    private var batteryPct: Int? = null
    internal lateinit var db: HopDatabase
    private lateinit var identity: IdentityKeys
    @Volatile internal var runtime: MeshRuntime? = null
    internal var selfFullName: String? = null
    internal val prefs: AppPrefs
    internal val chats: ChatStore
    private val unread = HashMap<String, Int>()
    private val readSent = HashSet<String>()
    internal val accepted: MutableSet<String>
    internal val blocked: MutableSet<String>
    internal val verified: MutableSet<String>
    private val pasted: MutableSet<String>
    internal val mutual = HashSet<String>()
    internal val nicknames = HashMap<String, String>()
    internal val hiddenFrom: MutableSet<String>
    internal val nearbyMuted = HashSet<String>()
    private val nearby: NearbyFriends
    private val verifiedAt = HashMap<String, Long>()
    private val fullNames = HashMap<String, FullName>()
    private val celebrations: Connections
    @Volatile private var wroteTo: Set<String> = emptySet()
    internal val profiles = ConcurrentHashMap<String, ProfileCard>()
    private val broadcasts: BroadcastLog
    // Peers currently reachable in the mesh; presence is only sent to these.
    @Volatile private var inMesh: Set<String> = emptySet()
    // Broadcasts requested before the runtime started: text and lifetime in minutes.
    private val queuedBroadcasts = ArrayList<Pair<String, Int>>()

    private companion object

    // Re-shares the profile with the full name cleared, for a mutual verified peer we hide from.
    internal suspend fun withdrawFullName(peer: String) {
        // There is only something to withdraw when we hold a full name and the peer is hidden
        // from, verified and mutual. Any other case returns without touching the runtime.
        if (peer !in hiddenFrom || peer !in verified || peer !in mutual || selfFullName == null) return
        val keys = profiles[peer]?.keys ?: return
        // The engine's full name is cleared only for this one share and restored in finally, so a
        // failing share cannot leave it blank for later shares.
        runtime?.call { e ->
            val fullName = e.fullName
            e.fullName = null
            try {
                e.shareFullName(keys)
            } finally {
                e.fullName = fullName
            }
        }
    }

    internal suspend fun resignProfile() {
        val value = prefs.state.value
        runtime?.updateProfile(value.displayName ?: MeshEngine.defaultName(identity.nodeId), value.status)
        // Presence goes only to peers that are in the mesh and have a known profile key bundle.
        // Peers without a profile are dropped silently.
        val targets = Relations.presenceTargets(verified, blocked, hiddenFrom)
            .filter { it in inMesh }
            .mapNotNull { profiles[it]?.keys }
        // This skips the runtime call when nobody qualifies.
        if (targets.isNotEmpty()) {
            runtime?.call { e ->
                for (bundle in targets) {
                    e.sendPresence(bundle)
                }
            }
        }
    }

    override fun unverifyContact(peer: String) {
        onThread { unverifyNow(peer) }
    }

    private suspend fun unverifyNow(peer: String) {
        // Only the verification state is undone. The nickname, chat and acceptance stay, and the
        // contact row is saved again.
        verified.remove(peer)
        pasted.remove(peer)
        mutual.remove(peer)
        verifiedAt.remove(peer)
        fullNames.remove(peer)
        celebrations.forget(peer)
        saveContact(peer)
        runtime?.call { it.forgetVerification(NodeId.fromHex(peer)) }
        addLog("cofnięto weryfikację: " + peer.take(8))
    }

    override fun removeContact(peer: String) {
        onThread { removeNow(peer) }
    }

    private suspend fun removeNow(peer: String) {
        runtime?.call { it.forgetVerification(NodeId.fromHex(peer)) }
        mutual.remove(peer)
        nicknames.remove(peer)
        hiddenFrom.remove(peer)
        nearbyMuted.remove(peer)
        nearby.forget(peer)
        verifiedAt.remove(peer)
        fullNames.remove(peer)
        celebrations.forget(peer)
        verified.remove(peer)
        pasted.remove(peer)
        accepted.remove(peer)
        unread.remove(peer)
        // Read receipts of the removed messages are forgotten so readSent keeps no ids for a
        // deleted conversation.
        for (item in chats.removeConversation(peer)) {
            readSent.remove(item.id)
        }
        db.app().deleteConversation(peer)
        // This is recomputed after the conversation is gone so the peer drops out of wroteTo.
        wroteTo = chats.wroteTo()
        profiles.remove(peer)
        // A blocked peer keeps its contact row so the block survives.
        if (peer in blocked) {
            saveContact(peer)
        } else {
            db.app().deleteContact(peer)
        }
        addLog("usunięto kontakt: " + peer.take(8))
    }

    override fun broadcast(text: String, lifetimeMin: Int, withPartnerBadge: Boolean) {
        onThread {
            if (runtime == null) {
                // Only the text and lifetime are queued, not the partner-badge flag.
                queuedBroadcasts.add(text to lifetimeMin)
                showStarting()
                return@onThread
            }
            sendBroadcastNow(text, lifetimeMin, withPartnerBadge)
        }
    }

    private suspend fun sendBroadcastNow(text: String, lifetimeMin: Int, withPartnerBadge: Boolean = true) {
        val runtime = runtime ?: return
        // Null when sending failed, e.g. the text does not fit the partner certificate.
        val sent = runtime.call { e ->
            runCatching {
                // The lifetime is converted from minutes to seconds, for example 15 minutes
                // becomes 900 seconds.
                e.sendBroadcast(text, lifetimeSec = 60L * lifetimeMin, withPartnerBadge = withPartnerBadge) to
                    (if (withPartnerBadge) e.partnerOf(e.nodeId) else null)
            }.getOrNull()
        }
        if (sent == null) {
            addLog("ogłoszenie za długie dla certyfikatu partnera — nie wysłano")
            return
        }
        val (id, cert) = sent
        val selfHex = identity.nodeId.hex()
        // The name comes from the partner certificate first, then the saved display name, then the
        // current state's self name.
        val displayName = cert?.displayName
            ?: prefs.state.value.displayName
            ?: state.value.selfName
        val author = Author(
            displayName,
            SenderTrust.VERIFIED_IN_PERSON,
            identity.nodeId.fingerprint(),
            partner = cert?.let { PartnerUi.of(it, selfHex, null) },
        )
        broadcasts.add(
            BroadcastItem(id.toString(), author, selfHex, author.name, text, 0, now(), now() + lifetimeMin * 60L, true)
        )
    }
}
