/*
 * Sets the passwordExhausted flag in the published room state.
 */
package app.hop.android.voice

internal suspend fun hostListenerPasswordExhausted(rooms: VoiceRooms) {
    rooms.update { it.copy(passwordExhausted = true) }
}
