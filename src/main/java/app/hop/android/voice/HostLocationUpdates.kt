package app.hop.android.voice

import app.hop.android.location.Positioning

private class HostLocationUpdates(
  private val rooms: VoiceRooms,
  private val h: VoiceRooms.Hosting,
) {
  /**
   * Collects until the flow ends or the job is cancelled, with foreground = false.
   */
  suspend operator fun invoke() = Positioning.updates(rooms.context, 2_000L, foreground = false)
    .collect(HostLocationCollector(h, rooms))
}
