package app.hop.android.voice

import app.hop.android.voice.audio.VoicePlayout

/**
 * Mutes the host's own playout while a [PauseReason] is set and unmutes it once the reason is cleared.
 * Does nothing when there is no playout.
 */
internal fun VoiceRooms.Hosting.applyHostMute(reason: PauseReason?) {
    playout?.setMuted(reason != null)
}
