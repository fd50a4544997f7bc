/*
 * Wraps stopping the given host Wi‑Fi as a suspending call.
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi

private class RestartHotspotStopFresh(
  private val fresh: RoomHostWifi,
) {
  suspend operator fun invoke() = fresh.stop()
}
