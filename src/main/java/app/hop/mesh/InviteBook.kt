/*
 * Keeps invite tokens issued here, verify requests awaiting an answer, spent tokens and locally
 * verified nodes in insertion-ordered maps, and serializes all four into one versioned blob. prune
 * ages out the first three by time and caps the last by count, which depends on the oldest-first
 * order. decode reads exactly what encode writes, field by field, and any mismatch gives an empty
 * book.
 */
package app.hop.mesh

import app.hop.core.crypto.InviteToken
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.protocol.ByteReader
import app.hop.core.protocol.ByteWriter

/**
 * Invite tokens and in-person verifications: tokens we issued, verify requests we sent, tokens
 * already spent, and the nodes verified here. Saved through [MeshStore.saveVerificationState].
 */
class InviteBook {
    /** By token hex, oldest first. */
    val issued = LinkedHashMap<String, Issued>()
    /**
     * Keyed by token hex like issued; entries age out PENDING_LIFE_MS after sentAt.
     */
    val pending = LinkedHashMap<String, Pending>()
    /**
     * Also keyed by token hex, and kept for PENDING_LIFE_MS after the token was spent.
     */
    val spent = LinkedHashMap<String, Spent>()
    /** When each node was verified, oldest first. */
    val verifiedHere = LinkedHashMap<NodeId, Long>()

    class Issued(val token: InviteToken, val issuedAt: Long)

    class Pending(val token: InviteToken, val owner: NodeId, val sentAt: Long, val verifyId: PacketId) {
        var confirmed = false
    }

    class Spent(val token: InviteToken, val node: NodeId, val at: Long)

    /** Drops lapsed tokens and the oldest verifications over the cap; true when anything went. */
    fun prune(now: Long): Boolean {
        /**
         * Each removeAll comes before the ||, so it still runs once something has already changed.
         */
        var changed = issued.values.removeAll { now - it.issuedAt > TOKEN_LIFE_MS }
        changed = pending.values.removeAll { now - it.sentAt > PENDING_LIFE_MS } || changed
        changed = spent.values.removeAll { now - it.at > PENDING_LIFE_MS } || changed
        /**
         * Insertion order makes first() the oldest verification; with 4098 entries, the two oldest
         * go.
         */
        while (verifiedHere.size > MAX_VERIFIED) {
            verifiedHere.remove(verifiedHere.keys.first())
            changed = true
        }
        return changed
    }

    /**
     * Unlike prune, which keeps a token until it is more than TOKEN_LIFE_MS old, this also rejects
     * negative ages, so a token stamped after now is not live; a token issued 700_000 ms ago is
     * not live either.
     */
    fun hasLiveTokens(now: Long): Boolean = issued.values.any { now - it.issuedAt in 0L..TOKEN_LIFE_MS }

    fun encode(): ByteArray {
        // Layout: a version byte, then four sections, each a u32 count followed by its records in
        // map order.
        val out = ByteWriter().u8(VERSION)
        out.u32(issued.size.toLong())
        issued.values.forEach { out.bytes(it.token.bytes).u64(it.issuedAt) }
        out.u32(pending.size.toLong())
        pending.values.forEach {
            // A pending record is token, owner id, sentAt, verify id and a confirmed byte of 1 or
            // 0.
            out.bytes(it.token.bytes).bytes(it.owner.toByteArray()).u64(it.sentAt)
                .bytes(it.verifyId.toByteArray()).u8(if (it.confirmed) 1 else 0)
        }
        out.u32(spent.size.toLong())
        spent.values.forEach { out.bytes(it.token.bytes).bytes(it.node.toByteArray()).u64(it.at) }
        out.u32(verifiedHere.size.toLong())
        verifiedHere.forEach { (node, at) -> out.bytes(node.toByteArray()).u64(at) }
        return out.toByteArray()
    }

    companion object {
        private const val VERSION = 1
        // Tokens are honoured for ten minutes; a verify request is answered within about a day.
        private const val TOKEN_LIFE_MS = 600_000L
        private const val PENDING_LIFE_MS = 87_000_000L
        private const val MAX_VERIFIED = 4096

        /** Null or unreadable bytes give an empty book. */
        fun decode(bytes: ByteArray?): InviteBook {
            val book = InviteBook()
            if (bytes == null) return book
            return runCatching {
                val input = ByteReader(bytes)
                require(input.u8() == VERSION)
                fun token() = InviteToken(input.bytes(InviteToken.SIZE))
                repeat(input.u32().toInt()) {
                    val t = token()
                    book.issued[t.hex()] = Issued(t, input.u64())
                }
                repeat(input.u32().toInt()) {
                    val t = token()
                    // The 32-byte NodeId and 16-byte PacketId reads must match the lengths their
                    // toByteArray writes in encode.
                    val p = Pending(t, NodeId(input.bytes(32)), input.u64(), PacketId(input.bytes(16)))
                    // Any confirmed byte other than 1 reads as false.
                    p.confirmed = input.u8() == 1
                    book.pending[t.hex()] = p
                }
                repeat(input.u32().toInt()) {
                    val t = token()
                    book.spent[t.hex()] = Spent(t, NodeId(input.bytes(32)), input.u64())
                }
                repeat(input.u32().toInt()) { book.verifiedHere[NodeId(input.bytes(32))] = input.u64() }
                // Trailing bytes, a wrong version or a short read all land in getOrElse, which
                // discards the half-filled book and returns a fresh one.
                require(input.remaining == 0)
                book
            }.getOrElse { InviteBook() }
        }
    }
}
