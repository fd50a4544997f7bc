package app.hop.android.voice

import app.hop.android.voice.wifi.RoomP2pJoin

/** Zwalnia połączenie Wi‑Fi Direct. */
private fun releaseP2pJoin(join: RoomP2pJoin) {
    // Only releases; any reference held in Joined.p2p stays set.
    join.release()
}
