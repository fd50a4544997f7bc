package app.hop.mesh

import app.hop.core.model.Clock
import app.hop.core.model.GeoPoint
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.SenderTrust
import app.hop.core.model.SystemClock
import app.hop.core.protocol.ChatContent
import app.hop.core.protocol.SosPayload

/**
 * Live state of who is calling for help nearby.
 *
 * Folds [SosPayload]s into one alarm per sender:
 *  - A sender shouts again (new text / location) → the same alarm updates; one
 *    person never piles up several alarms.
 *  - A sender cancels → the alarm is marked cancelled. A cancellation is matched by
 *    the sender it comes from, not by the packet it answers.
 *
 * Contacts are not a gate for alarms; trust only decides whether a new alarm may
 * bypass the alert rate limit.
 */
class SosBoard(
    private val clock: Clock = SystemClock,
    private val isContact: (NodeId) -> Boolean = { false },
) {

    /** One help call by another mesh user, as currently seen by this node. */
    data class Alarm(
        val sender: NodeId,
        /** Packet id of the latest packet folded into this alarm. */
        val packetId: String,
        /** As the sender chose to be shown ("·" means anonymous). */
        val displayName: String,
        val text: String?,
        val location: GeoPoint?,
        val locatedAt: Long?,
        /** State of charge at sending time, if the sender reported it. */
        val batteryPercent: Int?,
        /** Hop count of the latest packet folded into this alarm. */
        val hops: Int,
        /** Earliest protocol/origin creation time seen for this alarm. */
        val startedAt: Long,
        /** Protocol/origin creation time of the packet currently represented by this view. */
        val updatedAt: Long,
        /** How many times the alarm was updated by a newer packet. */
        val updates: Int,
        val cancelled: Boolean,
        /** How much we trust the sender; contacts bypass the alert rate limit. */
        val trust: SenderTrust = SenderTrust.STRANGER,
        /** Who this is if we know them, independent of their claimed display name. */
        val cardName: String? = null,
        val anonymous: Boolean = false,
        val `private`: Boolean = false,
    ) {
        /** Short id derived from the sender's node id. */
        val fingerprint: String get() = sender.fingerprint()
    }

    /** Outcome of applying one SOS, so the caller knows what (if anything) to alert. */
    sealed interface Change {
        /** New alarm from a stranger that did not pass the alert rate limit. */
        data class Added(val alarm: Alarm) : Change
        /** Same person shouting again. */
        data class Updated(val alarm: Alarm) : Change
        /** New alarm that should alert: from a contact, or within the rate limit. */
        data class Raised(val alarm: Alarm) : Change
        data class Cancelled(val alarm: Alarm) : Change
        /** Stale or irrelevant. */
        data object Ignored : Change
    }

    private val bySender = LinkedHashMap<NodeId, Alarm>()

    /**
     * Senders we heard cancel, and WHEN their cancellation was sent. Remembered so
     * a cancel that overtakes its own request (routed mesh, no ordering guarantee)
     * still suppresses the alarm — but only if the cancellation was sent AFTER the
     * alarm was. Without that ordering a late duplicate of an OLD SOS, delivered
     * after a later cancel, would resurrect an alarm the sender already called off.
     */
    private val cancelledAt = LinkedHashMap<NodeId, Long>()

    /**
     * Recent times we RAISED an alert — the rate limit for strangers' SOS, so a
     * flood of fake alarms cannot keep alerting the user. Contacts bypass this.
     */
    private val recentAlerts = ArrayDeque<Long>()

    /** Current alarms, most recently updated first. */
    fun getAlarms(): List<Alarm> = bySender.values.sortedByDescending { it.updatedAt }

    // The value is bounded by the 1000-entry cap on remembered cancellations.
    val rememberedCancellations: Int get() = cancelledAt.size

    /** The alarm a reply should open, if there still is one. */
    fun alarm(sender: NodeId): Alarm? = bySender[sender]

    /** Apply a freshly received event and report what it did. */
    fun apply(e: MeshEvent.SosReceived): Change =
        apply(
            sender = e.sender,
            packetId = e.packetId.hex(),
            p = e.payload,
            createdAt = e.createdAt,
            hops = e.hopCount,
            origin = Origin(
                trust = e.senderTrust.orKnownCard(e.sender),
                cardName = e.cardName,
                isPrivate = false,
            ),
        )

    fun applyMessage(e: MeshEvent.MessageReceived, displayName: String): Change? {
        // Returns null rather than Ignored when the message carries no SOS at all.
        val sos = e.content.sos ?: return null
        // The cancel flag becomes a non-null cancels id. Apply only checks that it is non-null,
        // because matching goes by sender. Name and text are cut to 40 and 500 characters.
        return apply(
            sender = e.sender,
            packetId = e.packetId.hex(),
            p = SosPayload(
                displayName = displayName.take(40),
                text = e.content.text?.take(500),
                location = e.content.location,
                batteryPercent = sos.batteryPercent,
                cancels = if (sos.cancelled) PacketId(ByteArray(16)) else null,
                locatedAt = if (e.content.location != null) sos.locatedAt else null,
            ),
            createdAt = e.createdAt,
            hops = e.hopCount,
            origin = Origin(e.senderTrust.orKnownCard(e.sender), null, true),
        )
    }

    // Without event metadata the sender counts as a stranger unless the local contact check says
    // otherwise.
    fun apply(sender: NodeId, packetId: String, p: SosPayload, createdAt: Long, hops: Int): Change =
        apply(
            sender = sender,
            packetId = packetId,
            p = p,
            createdAt = createdAt,
            hops = hops,
            origin = Origin(SenderTrust.STRANGER.orKnownCard(sender), null, false),
        )

    private fun SenderTrust.orKnownCard(sender: NodeId): SenderTrust =
        when {
            // Contact trust from the event is kept. Otherwise the local contact check may raise it
            // to CONTACT, and any other level becomes STRANGER.
            this.isContact -> this
            this@SosBoard.isContact(sender) -> SenderTrust.CONTACT
            else -> SenderTrust.STRANGER
        }

    private fun apply(
        sender: NodeId,
        packetId: String,
        p: SosPayload,
        createdAt: Long,
        hops: Int,
        origin: Origin,
    ): Change {
        if (p.cancels != null) {
            // Order cancellations by when they were SENT, not when this node heard them.
            if ((cancelledAt[sender] ?: Long.MIN_VALUE) < createdAt) {
                // Re-insert so eviction removes from iteration order's head.
                cancelledAt.remove(sender)
                cancelledAt[sender] = createdAt
                // Keeps at most 1000 senders. The one whose cancellation was recorded longest ago
                // goes first, because re-insertion puts refreshed entries at the tail.
                while (cancelledAt.size > 1000) {
                    cancelledAt.remove(cancelledAt.keys.first())
                }
            }
            // With no alarm to cancel, the cancellation is still remembered above, so a request
            // that arrives later is suppressed.
            val alarm = bySender[sender] ?: return Change.Ignored
            // A cancel sent before the alarm's latest packet is stale and leaves the newer shout
            // standing. On equal timestamps the cancel wins.
            if (alarm.cancelled || alarm.updatedAt > createdAt) return Change.Ignored
            val afterCancel = alarm.copy(cancelled = true)
            bySender[sender] = afterCancel
            return Change.Cancelled(afterCancel)
        }
        // A shout sent at or before the sender's remembered cancellation is ignored. An equal
        // timestamp counts as already cancelled, so a duplicate of the cancelled SOS cannot bring
        // the alarm back.
        if ((cancelledAt[sender] ?: Long.MIN_VALUE) >= createdAt) return Change.Ignored

        val current = bySender[sender]
        // Time of the location fix, falling back to the packet's creation time.
        val locatedAt = p.locatedAt ?: createdAt

        // A shout after a cancellation starts a new alarm: startedAt is reset, updates restarts at
        // 0, and it may alert again. This branch is only reached when the shout was sent after the
        // remembered cancel.
        if (current == null || current.cancelled) {
            val fresh = Alarm(
                sender = sender,
                packetId = packetId,
                displayName = p.displayName,
                text = p.text,
                location = p.location,
                locatedAt = locatedAt.takeIf { p.location != null },
                batteryPercent = p.batteryPercent,
                hops = hops,
                startedAt = createdAt,
                updatedAt = createdAt,
                updates = 0,
                cancelled = false,
                trust = origin.trust,
                cardName = origin.cardName,
                anonymous = p.displayName == "·",
                `private` = origin.isPrivate,
            )
            // Re-insert so the alarm moves to the end of insertion order.
            bySender.remove(sender)
            bySender[sender] = fresh
            // The alarm just added is excluded from eviction, so it is never dropped in favour of
            // older ones.
            trim(keep = sender)
            // A stranger's SOS steals attention only if it passes our own rate limit.
            return if (origin.trust.isContact || alertAllowed()) Change.Raised(fresh) else Change.Added(fresh)
        }

        // An equal creation time is treated as a duplicate, not an update.
        if (createdAt <= current.updatedAt) {
            // An older or duplicate packet never changes the shown content. It can only move
            // startedAt earlier when it predates everything seen so far.
            if (createdAt < current.startedAt) bySender[sender] = current.copy(startedAt = createdAt)
            return Change.Ignored
        }
        // Missing text, location or battery keep their previous values. Display name, anonymity,
        // privacy and trust always follow the newest packet.
        val updated = current.copy(
            packetId = packetId,
            displayName = p.displayName,
            // A shout need not repeat the situation — keep what we already had.
            text = p.text ?: current.text,
            location = p.location ?: current.location,
            locatedAt = if (p.location != null) locatedAt else current.locatedAt,
            batteryPercent = p.batteryPercent ?: current.batteryPercent,
            hops = hops,
            updatedAt = createdAt,
            updates = current.updates + 1,
            trust = origin.trust,
            cardName = origin.cardName ?: current.cardName,
            anonymous = p.displayName == "·",
            `private` = origin.isPrivate,
        )
        bySender[sender] = updated
        return Change.Updated(updated)
    }

    // Only strangers reach this check, because contacts short-circuit the condition. Only granted
    // alerts use up a slot. With 5 alerts at t=0, a sixth is refused until now reaches 60000, when
    // the first one expires.
    private fun alertAllowed(): Boolean {
        val now = clock.nowMillis()
        // Drop alerts that fell out of the window.
        while (recentAlerts.isNotEmpty() && now - recentAlerts.first() >= ALERT_WINDOW_MS) {
            recentAlerts.removeFirst()
        }
        if (recentAlerts.size >= MAX_ALERTS_PER_WINDOW) return false
        recentAlerts.addLast(now)
        return true
    }

    /** Evict spent alarms (cancelled, or the oldest) once the map grows beyond a sane bound. */
    private fun trim(keep: NodeId) {
        // Victims are chosen with cancelled alarms first, then by oldest updatedAt. The loop stops
        // if only the kept alarm remains eligible.
        while (bySender.size > MAX_ALARMS) {
            val victim = bySender.values
                .filter { it.sender != keep }
                .minWithOrNull(compareBy({ !it.cancelled }, { it.updatedAt }))
                ?: return
            bySender.remove(victim.sender)
        }
    }

    companion object {
        const val MAX_ALARMS: Int = 200

        /** At most this many stranger alerts per [ALERT_WINDOW_MS]. */
        const val MAX_ALERTS_PER_WINDOW: Int = 5

        const val ALERT_WINDOW_MS: Long = 60_000
    }

    private class Origin(
        val trust: SenderTrust,
        val cardName: String?,
        val isPrivate: Boolean,
    )
}
