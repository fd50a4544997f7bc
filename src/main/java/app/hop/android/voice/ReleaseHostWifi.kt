/*
 * Releases the host Wi‑Fi request and any Wi‑Fi Direct join, then clears the room's reference to
 * it.
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.RoomWifiJoin

internal fun releaseHostWifi(wifi: RoomWifiJoin, joined: VoiceRooms.Joined) {
    wifi.release()
    joined.p2p?.release()
    joined.p2p = null
}
