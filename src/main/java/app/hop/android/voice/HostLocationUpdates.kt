package app.hop.android.voice

import app.hop.android.location.Positioning

internal class HostLocationUpdates(
  private val rooms: VoiceRooms,
  private val hosting: VoiceRooms.Hosting,
) {
  /**
   * Collects until the flow ends or the job is cancelled, with remember = false.
   */
  suspend operator fun invoke() = Positioning.updates(rooms.context, 2_000L, remember = false)
    .collect(HostLocationCollector(hosting, rooms))
}
