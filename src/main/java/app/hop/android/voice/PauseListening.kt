package app.hop.android.voice

/** Passes a pause change of the listening audio for [joined] on to [VoiceRooms.onPause]. */
internal fun VoiceRooms.pauseListening(joined: VoiceRooms.Joined, reason: PauseReason) {

    onPause(joined, reason)

}
