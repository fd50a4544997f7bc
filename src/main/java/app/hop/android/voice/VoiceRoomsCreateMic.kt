package app.hop.android.voice

/** Host mic control backed by the hosting's capture. */
internal class VoiceRoomsCreateMic(
    private val rooms: VoiceRooms,
    private val hst: VoiceRooms.Hosting,
) : HostTalk.Mic {
    override val granted get() = rooms.micGranted()
    override fun ensure(): Boolean = rooms.ensureCapture(hst)
    override var muted: Boolean
        get() = !hst.micLive
        set(v) {
            // Unmuting restarts the silence clock at now and muting clears it; a null capture is
            // skipped.
            hst.micLive = !v
            hst.liveSilentSince = if (v) null else rooms.now()
            hst.capture?.muted = v
        }
}
