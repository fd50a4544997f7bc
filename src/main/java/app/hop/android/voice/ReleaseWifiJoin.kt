package app.hop.android.voice

import app.hop.android.voice.wifi.RoomWifiJoin

/** Zwalnia zamówienie sieci Wi‑Fi gospodarza. */
private fun releaseWifiJoin(join: RoomWifiJoin) {
    // Only releases the join itself; unlike releaseHostWifi, Joined.p2p is left untouched.
    join.release()
}
