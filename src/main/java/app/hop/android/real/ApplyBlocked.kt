package app.hop.android.real

import app.hop.core.model.NodeId

/**
 * Blokuje albo odblokowuje [peer], przekazuje to silnikowi i synchronizuje znajomych.
 */
suspend fun RealController.applyBlocked(
    value: Boolean,
    peer: String,
) {
    if (value) blocked.add(peer) else blocked.remove(peer)
    saveContact(peer)
    // With no runtime the engine is skipped; local state and friends still update.
    runtime?.call { it.setBlocked(NodeId.fromHex(peer), value) }
    syncFriends()
}
