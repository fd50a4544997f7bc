/*
 * For the current join, records the handshake start at the current time, then republishes its
 * phase.
 */
package app.hop.android.voice

internal suspend fun participantListenerHandshakeStarted(rooms: VoiceRooms, listener: VoiceRooms.ParticipantListener) {
    if (rooms.joined === listener.j) {
        listener.j.machine.handshakeStarted(rooms.now())
        rooms.publishPhase(listener.j)
    }
}
