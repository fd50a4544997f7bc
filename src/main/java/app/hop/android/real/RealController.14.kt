package app.hop.android.real

import app.hop.android.model.HopController
import app.hop.android.partner.PairProblem
import app.hop.android.partner.PartnerAccountUi
import app.hop.android.partner.RenewPolicy
import app.hop.android.partner.SponsoredPostUi
import app.hop.core.crypto.IdentityKeys
import app.hop.core.model.NodeId
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerId
import app.hop.core.partner.PartnerProfile
import app.hop.core.partner.PartnerStatus
import app.hop.runtime.MeshRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class RealController(
    private val context: android.content.Context,
) : HopController {

    private companion object

    private lateinit var identity: IdentityKeys
    private var lastRenewAttempt: Long? = null
    private var renewProblem: PairProblem? = null
    private var renewing = false

    @Volatile
    internal var runtime: MeshRuntime? = null

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val blocked: MutableSet<String> = HashSet()

    /** Marketplace UI state + partner-app logos/config — `partner/PartnerFeature`. */
    private val partner = PartnerFeature("$root/partner")

    /** Parses a hex node id; null when it is malformed. */
    internal fun nodeOrNull(key: String): NodeId? =
        runCatching { NodeId.fromHex(key) }.getOrNull()

    /** Block/unblock one node locally; keys that do not parse as a node id are ignored. */
    private suspend fun blockNode(key: String, on: Boolean) {
        val node = nodeOrNull(key) ?: return
        // Skipping when the node is already in the requested state keeps duplicate block or
        // unblock calls from re-saving the contact, calling the runtime and resyncing friends.
        if (on == (key in blocked)) return
        if (on) blocked.add(key) else blocked.remove(key)
        saveContact(key)
        runtime?.call { it.setBlocked(node, on) }
        syncFriends()
    }

    /** Block/unblock a partner = block all of its nodes, and persist the list locally. */
    override fun setPartnerBlocked(partnerId: String, name: String, value: Boolean) = onThread {
        // A partner id that does not parse returns before the choices change, so nothing is stored
        // for it.
        val pid = runCatching { PartnerId.fromHex(partnerId) }.getOrNull() ?: return@onThread
        partner.updateChoices { c ->
            c.copy(blocked = if (value) c.blocked + (partnerId to name) else c.blocked - partnerId)
        }
        // With the runtime stopped the node list is empty: the partner is still recorded in the
        // choices, but no node is blocked and the log reports 0 devices.
        val nodes = runtime?.call { it.nodesOfPartner(pid).map { n -> n.hex() } }.orEmpty()
        nodes.forEach { blockNode(it, value) }
        addLog("${if (value) "zablokowano" else "odblokowano"} partnera ${partnerId.take(8)} (${nodes.size} urządzeń)")
    }

    override fun hideSponsored(postId: String, label: String) = onThread {
        partner.updateChoices { c -> c.copy(hiddenPosts = c.hiddenPosts + (postId to label)) }
    }

    override fun hidePartnerAds(partnerId: String, name: String) = onThread {
        partner.updateChoices { c -> c.copy(hiddenPartners = c.hiddenPartners + (partnerId to name)) }
    }

    override fun unhideAd(id: String) = onThread {
        // The id is removed from both maps, since the caller does not say whether it was a post or
        // a partner.
        partner.updateChoices { c -> c.copy(hiddenPosts = c.hiddenPosts - id, hiddenPartners = c.hiddenPartners - id) }
    }

    /** A partner's logo by its hash, read off the main thread. */
    override suspend fun partnerLogo(hashHex: String): ByteArray? =
        withContext(Dispatchers.IO) { partner.logos.get(hashHex) }

    /** Broadcast bytes left for [text], or null when the runtime is stopped or the engine fails. */
    override suspend fun broadcastBytesLeft(text: String, withBadge: Boolean): Int? {
        val rt = runtime ?: return null
        // Engine exceptions become null inside the call, the same result as a stopped runtime.
        return rt.call { engine ->
            runCatching { engine.broadcastBytesLeft(text, null, withBadge) }.getOrNull()
        }
    }

    private fun partnerAccountUi(
        st: app.hop.core.partner.PartnerStatus,
        profile: app.hop.core.partner.PartnerProfile?,
        sponsored: List<SponsoredPostUi>,
    ): PartnerAccountUi {
        val acc = partner.account
        val cert = PartnerCert.decodeOrNull(acc.cert)
        // Only a PAIRED account is shown as REVOKED when the status says so; every other local
        // state is shown as it is.
        val state = if (acc.state == PartnerAccountUi.State.PAIRED && st == app.hop.core.partner.PartnerStatus.REVOKED) PartnerAccountUi.State.REVOKED else acc.state
        return PartnerAccountUi(
            state,
            cert?.displayName,
            cert?.details?.legalName,
            cert?.partnerId?.hex(),
            cert?.expiresAt,
            acc.lastRenewalMs,
            acc.deviceName,
            identity.nodeId.fingerprint(),
            renewing,
            renewProblem?.message,
            acc.pairLater,
            if (profile != null || sponsored.isNotEmpty()) sponsored else emptyList(),
            st == app.hop.core.partner.PartnerStatus.VALID,
        )
    }

    /** Periodic partner work: the feed tick, then a cert renewal when one is due. */
    internal fun partnerTick() {
        val rt = runtime ?: return
        // One timestamp serves both the feed tick and the renewal check.
        val now = System.currentTimeMillis()
        partner.tickFeed(
            now,
            uiVisible,
            { block -> rt.call(block) },
            { onThread { } },
        )
        // The feed tick has already run, so only the renewal is skipped when this is not a partner
        // app or a renewal is in progress.
        if (!partner.partnerApp || renewing) return
        val account = partner.account
        if (account.state != PartnerAccountUi.State.PAIRED) return
        // A cert that does not decode skips the renewal.
        val cert = PartnerCert.decodeOrNull(account.cert) ?: return
        if (RenewPolicy.due(now, partner.online(), account.lastRenewalMs, cert.expiresAt, account.renewAfterMs, lastRenewAttempt)) {
            renewNow()
        }
    }

}
