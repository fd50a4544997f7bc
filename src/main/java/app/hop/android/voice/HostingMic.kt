/*
 * Bridges a hosting to the host-talk mic: permission and capture setup go through the rooms, while
 * mute state lives on the hosting.
 */
package app.hop.android.voice

/** Host mic control backed by the hosting's capture. */
internal class HostingMic(
    private val rooms: VoiceRooms,
    private val hosting: VoiceRooms.Hosting,
) : HostTalk.Mic {
    override val granted get() = rooms.micGranted()
    override fun ensure(): Boolean = rooms.ensureCapture(hosting)
    override var muted: Boolean
        get() = !hosting.micLive
        set(v) {
            hosting.micLive = !v
            // Unmuting starts the live-silence clock now; muting clears it.
            hosting.liveSilentSince = if (v) null else rooms.now()
            hosting.capture?.muted = v
        }
}
