/*
 * Passes a connect failure and its retry delay on, but only for the current join.
 */
package app.hop.android.voice

import app.hop.core.voice.JoinFailure

internal suspend fun participantListenerFailed(rooms: VoiceRooms, listener: VoiceRooms.ParticipantListener, failure: JoinFailure?, retryAfterMs: Long) {
    if (rooms.joined === listener.j) rooms.onConnectFailed(listener.j, failure, retryAfterMs)
}
