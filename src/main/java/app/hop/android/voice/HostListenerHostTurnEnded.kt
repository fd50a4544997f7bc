/*
 * Ends an active local talk turn: records the floor as lost, turns a live mic to muted, and
 * refreshes the service.
 */
package app.hop.android.voice

internal suspend fun hostListenerHostTurnEnded(listener: VoiceRooms.HostListener, rooms: VoiceRooms) {
    val room = listener.room ?: return
    if (!room.talk.talking) return                 // not talking: nothing to end
    room.talk.floorLost()
    rooms.update { ui -> ui.copy(mic = if (ui.mic == MicState.LIVE) MicState.MUTED else ui.mic) }
    rooms.hooks.service(true)
}
