/*
 * Checks under Robolectric that voice frames pushed into a VoicePlayout are written to the shadow
 * AudioTrack. A listener registered on the static shadow collects every written byte. Eight frames
 * from one sender are pushed, and the test polls the played counter before it inspects the
 * collected bytes. The listener is removed in finally so it does not outlive the test.
 */
package app.hop.android.voice

import android.app.Application
import android.media.AudioAttributes
import app.hop.android.voice.audio.VoicePlayout
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** Frames pushed into the playout are buffered, decoded (MediaCodec shadow: pass-through) and written to the AudioTrack. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoicePlayoutTest {
    @Test
    fun pushedFramesAreDecodedMixedAndPlayed() {
        val heard = ByteArrayOutputStream()
        // Writes may come from the playout's own thread while the test reads, so the append here
        // and the later read both lock on heard.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(heard) { heard.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        val out = VoicePlayout(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        out.start()
        try {
            val frame = ByteArray(160) { 0x11 }
            // Pushes from sender 3 with sequence 0..7 and timestamps 0, 320, 640 and so on, and
            // each frame is 160 bytes of 0x11.
            repeat(8) { out.push(3, it.toLong(), it * 320L, frame) }
            val deadline = System.currentTimeMillis() + 5_000
            // Playback is asynchronous, so this polls every 20 ms for up to five seconds. Only
            // half of the eight frames need to have played.
            while (out.played < 4 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(out.played >= 4)
            assertEquals(3, out.lastSender)
            // The pass-through decoder hands the payload back as samples, which reach the track.
            val bytes = synchronized(heard) { heard.toByteArray() }
            // Four frames' worth is 4 × 160 = 640 bytes of 0x11, and more may have arrived by now.
            assertTrue(bytes.count { it == 0x11.toByte() } >= 4 * 160)
        } finally {
            out.stop()
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
