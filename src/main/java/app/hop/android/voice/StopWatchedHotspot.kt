package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi

/** Reports that the hotspot [hs] of [hosting] has stopped, with the given [reason]. */
internal fun VoiceRooms.stopWatchedHotspot(hosting: VoiceRooms.Hosting, hs: RoomHostWifi, reason: Int) {
    hotspotStopped(hosting, hs, reason)
}
