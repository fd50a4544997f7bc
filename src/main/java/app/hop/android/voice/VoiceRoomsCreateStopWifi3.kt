/*
 * Stops the room's host Wi-Fi by delegating straight to stop().
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi

internal suspend fun RoomHostWifi.stopWifi() = stop()
