package app.hop.android.voice

import app.hop.android.location.Fix
import kotlinx.coroutines.flow.FlowCollector

// Každú novú polohu pošle hostovi a zapíše ju do UI stavu.
internal class HostLocationCollector(
  private val hosting: VoiceRooms.Hosting,
  private val rooms: VoiceRooms,
) : FlowCollector<Fix> {
  override suspend fun emit(fix: Fix) {
    hosting.host.sourceLocation(fix.point, fix.atMs)
    rooms.update {
      it.copy(
        location = HostLocationUi(
          on = true,
          accuracyM = fix.point.accuracyMeters,
          sentAtMs = rooms.now(),
        ),
      )
    }
  }
}
