package app.hop.android.ui.components

import app.hop.android.model.MeshState

/**
 * Badge state shown on the tab bar: mesh state, unread messages, new
 * broadcasts, unseen SOS alerts and pending requests.
 */
data class BarBadges(
    val meshState: MeshState,
    val unread: Int,
    val newBroadcasts: Boolean,
    val unseenSos: Int,
    val requests: Int,
)
