/*
 * Posts a redacted message notification through Notifier and reads back what Robolectric's
 * NotificationManager shadow holds: the channel, the title and text, and the tap intent's extras.
 * The tap intent carries a token, and OpenTarget.parse must compare it with the notifier's
 * openToken before it yields a chat.
 */
package app.hop.android.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import app.hop.android.lock.LockedNotifications
import app.hop.android.real.HopNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A controller notification reaches the tray, locked or not, and its tap opens the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotifierTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val peer = "ab".repeat(32)

    @Test
    fun postedMessageOpensItsChatOnlyWithTheToken() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifier = Notifier(ctx).apply { createChannels() }
        val n = HopNotification(HopNotification.Kind.MESSAGE, peer, "Ala", "cześć")
        // Because lockOn is set, the test expects the sender and text to be hidden: the title
        // becomes HOP and the text becomes the given newMessage string.
        notifier.post(LockedNotifications.redact(n, lockOn = true, newMessage = "Nowa wiadomość", contactNeedsHelp = "SOS"))

        val tray = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val posted = tray.allNotifications.single()
        assertEquals(Notifier.MESSAGES, posted.channelId)
        assertEquals("HOP", shadowOf(posted).contentTitle)
        assertEquals("Nowa wiadomość", shadowOf(posted).contentText)

        val tap = shadowOf(posted.contentIntent).savedIntent
        val token = tap.getStringExtra("hop_token")
        // A second Notifier on the same context must produce the same token, so a token from an
        // earlier instance still matches.
        assertEquals(notifier.openToken, Notifier(ctx).openToken)
        assertEquals(OpenTarget.Chat(peer), OpenTarget.parse(tap.getStringExtra("open_chat"), false, token, notifier.openToken))
        // A wrong token makes parse return null even though the peer key is valid.
        assertNull(OpenTarget.parse(peer, false, "forged", notifier.openToken))

        notifier.cancelChat(peer)
        assertEquals(0, tray.allNotifications.size)
    }
}
