/*
 * Suspends until stop on the given host Wi‑Fi returns.
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi

private class RestartHotspotStopOld(
  private val old: RoomHostWifi,
) {
  suspend operator fun invoke() = old.stop()
}
