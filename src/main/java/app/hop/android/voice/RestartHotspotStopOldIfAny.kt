package app.hop.android.voice

import app.hop.android.voice.wifi.RoomHostWifi

// Zastaví predchádzajúcu scénu, ak nejaká bola; bez nej vráti null.
private class RestartHotspotStopOldIfAny(
  private val old: RoomHostWifi?,
) {
  /**
   * Unit? lets the caller tell "stopped" from "nothing to stop".
   */
  suspend operator fun invoke(): Unit? = old?.stop()
}
