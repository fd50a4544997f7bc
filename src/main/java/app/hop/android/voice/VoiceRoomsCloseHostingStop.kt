package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi

/** Takes the host network down when hosting closes. */
internal suspend fun RoomHostWifi.stopForClose() = stop()
