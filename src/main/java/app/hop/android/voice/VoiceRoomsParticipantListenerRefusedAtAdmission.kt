package app.hop.android.voice

/** Body launched by [VoiceRooms.ParticipantListener.refusedAtAdmission]. */
internal suspend fun VoiceRooms.refusedAtAdmission(listener: VoiceRooms.ParticipantListener) {
    if (joined !== listener.j) return
    // The connection is cleared before the phase check, so it drops even while reconnecting.
    listener.j.conn = null
    // A refusal while reconnecting does not fail the room.
    if (listener.j.machine.phase is RoomPhase.Reconnecting) return
    failJoined(listener.j, JoinError.TOO_FAST)
}
