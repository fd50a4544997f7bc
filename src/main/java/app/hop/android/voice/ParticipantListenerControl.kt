/*
 * Forwards a control message only while this listener's join is still the current one.
 */
package app.hop.android.voice

import app.hop.core.voice.ControlMessage

internal suspend fun participantListenerControl(rooms: VoiceRooms, listener: VoiceRooms.ParticipantListener, message: ControlMessage) {
    if (rooms.joined === listener.j) rooms.onControl(listener.j, message)
}
