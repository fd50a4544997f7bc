package app.hop.android.voice

/** Closes the host listener of this hosting. */
internal suspend fun VoiceRooms.Hosting.close() = host.close()
