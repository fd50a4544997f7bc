package app.hop.android.voice

import kotlinx.coroutines.delay

/** Runs the host tick once a second until cancelled. */
internal suspend fun VoiceRooms.hostTickLoop(hosting: VoiceRooms.Hosting) {
    // The first tick runs at once, then one runs every second until the coroutine is cancelled.
    while (true) { hostTick(hosting); delay(1000) }
}
