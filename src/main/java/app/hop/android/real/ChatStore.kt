package app.hop.android.real

import app.hop.android.model.ChatItem
import app.hop.android.model.MessageTime

/**
 * In-memory store of 1:1 conversations, keyed by peer.
 * No limits; messages are never evicted.
 */
class ChatStore {

    private val byPeer = LinkedHashMap<String, MutableList<ChatItem>>()

    // Indices alongside byPeer: which peer a message id belongs to, and how many
    // outgoing messages there are per peer — so lookups need no linear search.
    private val peerOf = HashMap<String, String>()
    private val outgoingCount = HashMap<String, Int>()

    val peers: Set<String> get() = byPeer.keys
    fun get(peer: String): List<ChatItem>? = byPeer[peer]

    fun contains(id: String): Boolean = id in peerOf
    fun peerOf(id: String): String? = peerOf[id]
    fun find(id: String): ChatItem? = peerOf[id]?.let { byPeer[it]?.firstOrNull { m -> m.id == id } }

    fun wroteTo(peer: String): Boolean = (outgoingCount[peer] ?: 0) > 0
    fun wroteTo(): Set<String> = outgoingCount.filterValues { it > 0 }.keys.toSet()

    /**
     * Id of an incoming message for storage in `peer`, or null on a duplicate.
     * On a collision between different peers, the id is suffixed with the peer —
     * deterministically, so that a retransmission from the same peer is deduplicated again.
     */
    fun incomingId(packetId: String, peer: String): String? {
        // An id not yet stored anywhere is used as is.
        val owner = peerOf[packetId] ?: return packetId
        // The same peer with a stored incoming message is a duplicate. If the stored message is
        // outgoing, the id falls through to the suffixed form.
        if (owner == peer && find(packetId)?.outgoing == false) return null // network retransmission
        val namespaced = "$packetId${ChatItem.ID_SEPARATOR}$peer"
        // Example: "p1" is already stored for alice and now arrives from bob, so it becomes
        // "p1~bob". A resend of "p1" from bob finds "p1~bob" and returns null.
        return if (namespaced in peerOf) null else namespaced
    }

    /** Adds in sorted order. True if the item was not there before. */
    fun add(peer: String, item: ChatItem): Boolean {
        // Ids are unique across all peers, not per peer, which is why incoming ids go through
        // incomingId.
        if (item.id in peerOf) return false
        val list = byPeer.getOrPut(peer) { ArrayList() }
        val stored = item.withoutBytes()
        list.add(MessageTime.insertAt(list, stored), stored)
        peerOf[item.id] = peer
        if (item.outgoing) outgoingCount[peer] = (outgoingCount[peer] ?: 0) + 1
        cached = null
        return true
    }

    /** Replaces the message by id. Null if not found. */
    fun update(peer: String, id: String, change: (ChatItem) -> ChatItem): ChatItem? {
        val list = byPeer[peer] ?: return null
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return null
        // peerOf and outgoingCount are not touched here, so `change` is expected to keep id and
        // outgoing as they are.
        list[i] = change(list[i]).withoutBytes()
        cached = null
        return list[i]
    }

    /** Deletes one message. True if there was such one. */
    fun remove(peer: String, id: String): Boolean {
        val list = byPeer[peer] ?: return false
        val victim = list.firstOrNull { it.id == id } ?: return false
        list.remove(victim)
        forget(peer, victim)
        // Empty conversations are dropped so that peers lists only peers that still have messages.
        if (list.isEmpty()) byPeer.remove(peer)
        cached = null
        return true
    }

    /** Clears the conversation with the peer. Returns what was in there. */
    fun removeConversation(peer: String): List<ChatItem> {
        val list = byPeer.remove(peer) ?: return emptyList()
        list.forEach { forget(peer, it) }
        cached = null
        return list
    }

    /** Removes all messages matching `gone`. Returns the removed with their peer. */
    fun removeWhere(gone: (ChatItem) -> Boolean): List<Pair<String, ChatItem>> {
        val removed = ArrayList<Pair<String, ChatItem>>()
        byPeer.forEach { (peer, list) ->
            val matching = list.filter(gone)
            if (matching.isNotEmpty()) {
                list.removeAll(matching.toSet())
                matching.forEach { forget(peer, it); removed.add(peer to it) }
            }
        }
        if (removed.isNotEmpty()) {
            // Empty lists are pruned after the loop rather than inside it, because byPeer is being
            // iterated.
            byPeer.entries.removeAll { it.value.isEmpty() }
            cached = null
        }
        return removed
    }

    // Cached snapshot; invalidated on any mutation.
    private var cached: Map<String, List<ChatItem>>? = null

    /** A copy of the whole history for the snapshot. */
    fun snapshot(): Map<String, List<ChatItem>> =
        cached ?: LinkedHashMap<String, List<ChatItem>>().also { out ->
            byPeer.forEach { (p, l) -> out[p] = ArrayList(l) }
        }.also { cached = it }

    private fun forget(peer: String, item: ChatItem) {
        peerOf.remove(item.id)
        // The count is floored at zero, and a missing entry is treated as 1, so it can never go
        // negative.
        if (item.outgoing) outgoingCount[peer] = ((outgoingCount[peer] ?: 1) - 1).coerceAtLeast(0)
    }

    /** Drops image bytes from stored items and marks the image as kept elsewhere. */
    private fun ChatItem.withoutBytes(): ChatItem =
        if (image == null) this else copy(image = null, hasImage = true)
}
