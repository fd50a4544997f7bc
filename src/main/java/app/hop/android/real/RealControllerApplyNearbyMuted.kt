/*
 * Toggles a node-key peer in nearbyMuted and saves it; other peers are ignored.
 */
package app.hop.android.real

import app.hop.android.service.OpenTarget

fun RealController.applyNearbyMuted(peer: String, muted: Boolean) {
    if (!OpenTarget.isNodeKey(peer)) return
    if (muted) nearbyMuted.add(peer) else nearbyMuted.remove(peer)
    saveContact(peer)
}
