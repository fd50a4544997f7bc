package app.hop.android.voice

import kotlinx.coroutines.delay

/**
 * Co sekundę wywołuje [VoiceRooms.joinedTick] dla dołączonego pokoju.
 */
internal suspend fun joinedTicker(rooms: VoiceRooms, joined: VoiceRooms.Joined) {
    // Loops until the coroutine is cancelled, which takes effect at delay.
    while (true) {
        rooms.joinedTick(joined)
        delay(1_000)
    }
}
