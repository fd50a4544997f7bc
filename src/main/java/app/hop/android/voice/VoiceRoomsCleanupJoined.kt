/*
 * Releases the Wi-Fi join, then the P2P join, skipping whichever is null.
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.RoomP2pJoin
import app.hop.android.voice.wifi.RoomWifiJoin

internal suspend fun cleanupJoined(wifi: RoomWifiJoin?, p2p: RoomP2pJoin?) {
    wifi?.release()
    p2p?.release()
}
