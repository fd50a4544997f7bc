/*
 * Handles the end of one attempt to join the host's hotspot. It logs how the attempt ended, then
 * does one of two things: it releases the Wi‑Fi, pauses and asks again with the same attempts
 * object, or it fails the joined room with the returned error.
 */
package app.hop.android.voice

import app.hop.android.voice.wifi.HotspotJoinAttempts
import app.hop.android.voice.wifi.HotspotJoinPlan
import app.hop.android.voice.wifi.JoinMethod
import app.hop.android.voice.wifi.RoomWifiJoin
import app.hop.android.voice.wifi.VoiceWifiDiag
import app.hop.core.protocol.VoiceRoomPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Pokus o autojoin do hosťovaného SSID skončil/selhal. Ak je môžný ďalší pokus, planuje ho.
internal class HostWifiUnavailableAttempt(
  private val rooms: VoiceRooms,
  private val joined: VoiceRooms.Joined,
  private val wifi: RoomWifiJoin,
  private val askedAt: Long,
  private val attempts: HotspotJoinAttempts<JoinMethod>,
  private val requestFailed: Boolean,
  private val method: JoinMethod,
  private val hs: VoiceRoomPayload.Hotspot,
) {
  suspend operator fun invoke() {
    // Identity checks drop a result that belongs to an older join or Wi‑Fi session.
    if (rooms.joined !== joined || joined.wifi !== wifi) return
    // The elapsed time is used both to name how the attempt ended and to decide the next step.
    val elapsed = rooms.now() - askedAt
    val ended = attempts.endOf(elapsed, requestFailed)
    VoiceWifiDiag.attemptEnded(
      VoiceWifiDiag.Attempt(method.toString(), ended.name.lowercase(), elapsed)
    )
    rooms.hooks.log("pokój: Wi‑Fi próba ${attempts.attempt} ($method): ${ended.name.lowercase()} po ${VoiceWifiDiag.seconds(elapsed)}")
    when (val next = attempts.ended(elapsed, requestFailed)) {
      is HotspotJoinAttempts.Next.Retry -> {
        withContext(Dispatchers.Main) { releaseHostWifi(wifi, joined) }
        delay(HotspotJoinPlan.RETRY_PAUSE_MS)
        // This is checked again because the room or its Wi‑Fi can change during the pause.
        if (rooms.joined === joined && joined.wifi === wifi) {
          // The same attempts object is passed on to the next request.
          rooms.requestHostWifi(joined, wifi, hs, attempts)
        }
      }
      is HotspotJoinAttempts.Next.Fail -> {
        VoiceWifiDiag.joinFinished(next.error.name, rooms.now())
        rooms.failJoined(joined, next.error)
      }
    }
  }
}
