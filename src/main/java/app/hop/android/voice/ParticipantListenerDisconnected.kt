/*
 * Reports a lost link, ignored unless the listener's join is current.
 */
package app.hop.android.voice

internal suspend fun participantListenerDisconnected(rooms: VoiceRooms, listener: VoiceRooms.ParticipantListener) {
    if (rooms.joined === listener.j) rooms.linkLost(listener.j)
}
