/*
 * Stops the host Wi-Fi as a plain suspend wrapper over stop().
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi

internal suspend fun RoomHostWifi.stopWifiLeft() = stop()
