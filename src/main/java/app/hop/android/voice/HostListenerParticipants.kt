/*
 * Replaces the room's participant list and republishes it to the UI; the count hook fires only
 * when the size differs from the old list.
 */
package app.hop.android.voice

import app.hop.android.voice.net.VoiceHost

internal suspend fun hostListenerParticipants(listener: VoiceRooms.HostListener, participants: List<VoiceHost.Participant>, rooms: VoiceRooms) {
    val room = listener.room ?: return
    if (participants.size != room.participants.size) rooms.hooks.participants(room.roomId, participants.size)
    room.participants = participants
    rooms.update { ui -> ui.copy(participants = participants.map { p -> rooms.participantUi(p) }) }
    rooms.hooks.service(true)
}
