package app.hop.mesh

import app.hop.core.crypto.SendFailure
import app.hop.core.crypto.signPacket
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketScope
import app.hop.core.model.PacketType
import app.hop.core.protocol.AckPayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.Payload
import app.hop.core.protocol.Protocol

class MeshEngine {

    // ---- Frames ----------------------------------------------------------------

    /**
     * An encoded frame ready to be written to a link, with the key of the stored
     * entry it was built from, if any, and whether this node originated it.
     */
    private class Outgoing(
        val bytes: ByteArray,
        val storedId: PacketKey?,
        val ownMessage: Boolean,
    )

    /**
     * A message for this node that was already acknowledged arrived again. Its ACK,
     * rebuilt if it is no longer stored, is spread once more.
     */
    private fun onDuplicateMessageForMe(message: PacketKey) {
        val ackId = ackForMessage[message] ?: return
        /**
         * Without a recorded ACK id the message was never acknowledged here, so there is nothing
         * to re-spread.
         */
        val entry = stored[PacketKey(ackId, nodeId)] ?: run {
            val ack = buildPacket(
                PacketType.ACK, message.sender,
                AckPayload(PacketType.ACK, message.id, clock.nowMillis()),
            )
            // The new id is recorded before originating, so a later duplicate finds this rebuilt
            // ACK instead of building another.
            ackForMessage[message] = ack.packetId
            originate(ack)
            // If originating did not leave the ACK in the store, there is no entry to push and the
            // duplicate is dropped.
            stored[ack.key] ?: return
        }
        /**
         * Each stored ACK is boosted at most once. removeStored clears the mark, so an ACK rebuilt
         * after eviction can be boosted again.
         */
        if (entry.key in epidemicBoost) return
        // Within the fallback window, an ACK already handed to a relay link is left alone.
        if (clock.nowMillis() - entry.receivedAt < config.internetFallbackMs &&
            links.values.any { it.isRelay() && it.peer in entry.forwardedTo }
        ) return
        epidemicBoost.add(entry.key)
        log(MeshEvent.Log.Level.DEBUG, "message ${message.id} seen again, re-spreading its ACK")
        pushToNeighbours(entry)
        offerToIdleLinks(entry)
    }

    // ---- Safety nets ----------------------------------------------------------

    /**
     * Removes [peer] from the forwarded set of the stored entry the frame was built from.
     */
    private fun undoForward(frame: Outgoing, peer: NodeId?) {
        val key = frame.storedId ?: return
        val entry = stored[key] ?: return
        // With a null peer, or a peer not in the set, the entry is left unchanged.
        if (peer != null && peer in entry.forwardedTo)
            stored[key] = entry.copy(forwardedTo = entry.forwardedTo - peer)
    }

    private fun markForwarded(key: PacketKey, peer: NodeId) {
        val entry = stored[key] ?: return
        // A peer already recorded is skipped, so the entry is not copied again.
        if (peer in entry.forwardedTo) return
        stored[key] = entry.copy(forwardedTo = entry.forwardedTo + peer)
    }

    // ---- Store -----------------------------------------------------------------

    /** [persist] writes the packet to the store as well. */
    private fun putStored(entry: StoredPacket, persist: Boolean, source: String?) {
        val key = entry.key
        // A key already present is ignored, so byte and origin counts are never added twice for
        // one packet.
        if (key in stored) return
        val packet = entry.packet

        // Where the packet came from. An own packet has none.
        val src = if (entry.own) null
            else source ?: entry.source ?: "origin:${packet.senderId.hex()}"

        // The entry is copied only when the resolved source differs from the one it carries.
        val recorded = if (entry.source == src) entry else entry.copy(source = src)
        stored[key] = recorded
        storedById.getOrPut(key.id) { ArrayList(1) }.add(key)
        if (packet.type.scope == PacketScope.ROUTED) {
            storedByDest.getOrPut(packet.destination) { LinkedHashSet() }.add(key)
        }
        if (packet.type.scope == PacketScope.FLOOD) {
            floodKeys.getOrPut(packet.type) { LinkedHashSet() }.add(key)
        }
        storedBytes += packet.encodedSize

        if (entry.own) {
            if (packet.type == PacketType.ACK || packet.type == PacketType.READ_ACK) {
                ownAcks.add(key)
            }
        } else {
            val count = (originCounts[packet.senderId to packet.type] ?: 0) + 1
            originCounts[packet.senderId to packet.type] = count
            if (packet.type.scope == PacketScope.FLOOD) {
                floodCounts[packet.type] = (floodCounts[packet.type] ?: 0) + 1
            }
            // Per-source bookkeeping used to pick eviction victims.
            sourceOf[key] = src!!
            bySource.getOrPut(src) { HashMap() }
                .getOrPut(packet.type) { LinkedHashSet() }
                .add(key)
            sourceSize[src] = (sourceSize[src] ?: 0) + 1
        }

        // Voice rooms are never persisted.
        if (persist && packet.type != PacketType.VOICE_ROOM) store.savePacket(recorded)
    }

    private fun removeStored(key: PacketKey) {
        val entry = stored.remove(key) ?: return
        val packet = entry.packet
        storedById[key.id]?.let { keys ->
            keys.remove(key)
            if (keys.isEmpty()) storedById.remove(key.id)
        }
        if (packet.type.scope == PacketScope.ROUTED) {
            storedByDest[packet.destination]?.let { keys ->
                keys.remove(key)
                if (keys.isEmpty()) storedByDest.remove(packet.destination)
            }
        }
        if (packet.type.scope == PacketScope.FLOOD) {
            floodKeys[packet.type]?.let { keys ->
                keys.remove(key)
                if (keys.isEmpty()) floodKeys.remove(packet.type)
            }
        }
        improvedResent.remove(key)
        epidemicBoost.remove(key)
        routePushed.remove(key)
        ownAcks.remove(key)
        internetFirstAt.remove(key)
        internetFellBack.remove(key)
        relayOnly.remove(key)
        storedBytes -= packet.encodedSize

        // Own packets were never counted.
        if (!entry.own) {
            val okey = packet.senderId to packet.type
            // A missing counter defaults to 1, so it drops to zero and is removed rather than
            // going negative.
            val left = (originCounts[okey] ?: 1) - 1
            if (left <= 0) originCounts.remove(okey) else originCounts[okey] = left
            if (packet.type.scope == PacketScope.FLOOD) {
                val fleft = (floodCounts[packet.type] ?: 1) - 1
                if (fleft <= 0) floodCounts.remove(packet.type) else floodCounts[packet.type] = fleft
            }
            sourceOf.remove(key)?.let { src ->
                bySource[src]?.let { byType ->
                    byType[packet.type]?.let { keys ->
                        keys.remove(key)
                        if (keys.isEmpty()) byType.remove(packet.type)
                    }
                    if (byType.isEmpty()) bySource.remove(src)
                }
                val sleft = (sourceSize[src] ?: 1) - 1
                if (sleft <= 0) sourceSize.remove(src) else sourceSize[src] = sleft
            }
        }
        store.deletePacket(key.id, key.sender)
    }

    /**
     * Makes room for [incoming] by expiring and then evicting stored packets. Returns
     * whether it fits; an own packet is admitted regardless.
     */
    private fun makeRoomFor(incoming: StoredPacket): Boolean {
        val need = incoming.packet.encodedSize
        if (!storeFull(need)) return true
        val now = clock.nowMillis()
        // Expiry runs at most once per second, however often room is needed.
        if (now - lastExpireAt >= 1000) expireStore(now)
        if (!storeFull(need)) return true
        // Own packets never enter bySource, so pickVictim never returns one. The loop stops when
        // no eligible victim remains.
        while (storeFull(need)) {
            val victim = pickVictim(incoming) ?: break
            removeStored(victim)
            stats.evicted++
        }
        // An own packet is admitted even when the store is still over its limits, so those limits
        // can be exceeded.
        return !storeFull(need) || incoming.own
    }

    private fun storeFull(need: Int) =
        stored.size + 1 > config.maxStorePackets || storedBytes + need > config.maxStoreBytes

    /**
     * Whether the store can take another packet, with 32 KiB to spare, without
     * making room.
     */
    private fun storeHasRoom() =
        stored.size < config.maxStorePackets && storedBytes + 32 * 1024 <= config.maxStoreBytes

    /**
     * Who the next eviction should take. Source-fair: the source holding the most
     * packets loses first, in [VICTIM_ORDER] among the types [incoming] may displace.
     */
    private fun pickVictim(incoming: StoredPacket): PacketKey? {
        val type = incoming.packet.type
        val rank = type.queueRank
        val sameScope = type.scope == PacketScope.FLOOD
        // A flood type below its share may also displace routed packets. Once at or past its
        // share, it may only displace flood types.
        val holding = sameScope && (floodCounts[type] ?: 0) < floodShare(type)
        val candidates = when {
            // Not flooded: any type ranked at or after it.
            !sameScope -> VICTIM_ORDER.filter { it.queueRank >= rank }
            // Within its flood share: routed types, or flood types ranked at or after it.
            holding -> VICTIM_ORDER.filter {
                it.scope == PacketScope.ROUTED || (it.scope == PacketScope.FLOOD && it.queueRank >= rank)
            }
            // Past its share: only flood types ranked at or after it.
            else -> VICTIM_ORDER.filter { it.scope == PacketScope.FLOOD && it.queueRank >= rank }
        }
        // The largest source is tried first. Among equal sizes the order follows sourceSize
        // iteration. A source with no candidate type is skipped for the next.
        return sourceSize.entries
            .sortedByDescending { it.value }
            .firstNotNullOfOrNull { (src, _) ->
                val byType = bySource[src] ?: return@firstNotNullOfOrNull null
                // Each per-type set keeps insertion order, so the earliest-added key of the first
                // matching type is taken.
                candidates.firstNotNullOfOrNull { byType[it]?.firstOrNull() }
            }
    }

    private fun expireStore(now: Long) {
        lastExpireAt = now
        // The expired entries are collected first because removeStored changes stored while they
        // are removed.
        stored.values.filter { it.packet.isExpired(now) }.forEach { removeStored(it.key) }
        if (inbox.isNotEmpty()) {
            inbox.values.filter { it.packet.isExpired(now) }
                // Expired inbox entries are settled as delivered.
                .forEach { confirmDelivered(it.packet.packetId, it.packet.senderId) }
        }
        // Past its lifetime an undelivered message is marked EXPIRED; a day later
        // it is forgotten.
        for (rec in outgoing.values.toList()) {
            // This relies on MessageStatus order: only statuses ordered before DELIVERED can
            // expire.
            if (now >= rec.expiresAt && rec.status < MessageStatus.DELIVERED) {
                advanceStatus(rec.packetId, MessageStatus.EXPIRED)
            }
            // 24 * 3600_000 is 86,400,000 ms, one day after expiresAt.
            if (now >= rec.expiresAt + 24 * 3600_000L) {
                outgoing.remove(rec.packetId)
                store.deleteOutgoing(rec.packetId)
            }
        }
    }

    // ---- Sending ---------------------------------------------------------------

    private fun trackOutgoing(packet: Packet) {
        val rec = OutgoingRecord(
            packetId = packet.packetId,
            destination = packet.destination,
            type = packet.type,
            status = MessageStatus.CREATED,
            createdAt = packet.createdAt,
            expiresAt = packet.expiresAt,
        )
        outgoing[packet.packetId] = rec
        store.saveOutgoing(rec)
        emit(MeshEvent.MessageStatusChanged(packet.packetId, MessageStatus.CREATED))
    }

    /**
     * Records a message that was never sent as FAILED and reports why.
     */
    private fun failOutgoing(
        id: PacketId, destination: NodeId, expiresAfterSec: Long, result: SendFailure,
    ) {
        val rec = OutgoingRecord(
            packetId = id,
            destination = destination,
            type = PacketType.MESSAGE,
            status = MessageStatus.FAILED,
            createdAt = id.timestampMillis,
            expiresAt = id.timestampMillis + expiresAfterSec * 1000L,
        )
        outgoing[id] = rec
        store.saveOutgoing(rec)
        emit(MeshEvent.MessageStatusChanged(id, MessageStatus.FAILED, result))
        log(MeshEvent.Log.Level.WARN, "message $id to ${destination.short()} not sent: $result")
    }

    private fun advanceStatus(packetId: PacketId, status: MessageStatus) {
        val rec = outgoing[packetId] ?: return
        // EXPIRED and FAILED are final and are never replaced by a later status.
        if (rec.status == MessageStatus.EXPIRED || rec.status == MessageStatus.FAILED) return
        // Status only moves forward, so repeated or out-of-order updates neither save nor emit
        // anything.
        if (status > rec.status) {
            val updated = rec.copy(status = status)
            outgoing[packetId] = updated
            store.saveOutgoing(updated)
            emit(MeshEvent.MessageStatusChanged(packetId, status))
        }
    }

    /** Builds and signs a packet from this node. */
    private fun buildPacket(
        type: PacketType, destination: NodeId, payload: Payload,
        lifetimeSec: Long = Protocol.policy(type).defaultLifetimeSec,
    ): Packet {
        val unsigned = Packet.unsigned(
            type = type,
            packetId = PacketId.generate(clock, random),
            sender = signingKey,
            destination = destination,
            payload = payload.encode(),
            lifetimeSec = lifetimeSec,
        )
        return signPacket(crypto, identity, unsigned)
    }
}
