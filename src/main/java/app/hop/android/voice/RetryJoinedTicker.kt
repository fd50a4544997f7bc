package app.hop.android.voice

import kotlinx.coroutines.delay

// Tiká pripojenú miestnosť raz za sekundu, kým úlohu niekto nezruší.
internal class RetryJoinedTicker(
  private val rooms: VoiceRooms,
  private val joined: VoiceRooms.Joined,
) {
  suspend operator fun invoke() {
    // Never ends by itself. Only cancellation, seen at delay, or a throw stops it.
    while (true) {
      rooms.joinedTick(joined)
      delay(1000)
    }
  }
}
