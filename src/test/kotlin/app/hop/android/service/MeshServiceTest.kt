/*
 * Drives MeshService through Robolectric's service controller with the app onboarded and
 * background running switched on. A start command must put the service in the foreground with the
 * service channel's notification. Replaying that notification's single action as a second start
 * command must then turn the background preference off and stop the service.
 */
package app.hop.android.service

import android.Manifest
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.hop.android.HopApplication
import app.hop.android.real.shutDown
import app.hop.host.HostKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** "Keep running in the background": the foreground service, its notification and its Stop action. */
@RunWith(RobolectricTestRunner::class)
class MeshServiceTest {
    private val app: HopApplication = ApplicationProvider.getApplicationContext()

    /** The service started the app's controller: close it so its LAN port is free for the next test. */
    @After
    fun closeMesh() {
        app.real.shutDown()
    }

    @Test
    fun runsInTheForegroundUntilStoppedFromItsNotification() {
        HostKeyStore.register()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.prefs.update { it.copy(onboarded = true, background = true) }

        // startCommand(0, 1) passes flags 0 and start id 1; the Stop action is delivered later
        // with start id 2.
        val service = Robolectric.buildService(MeshService::class.java).create().startCommand(0, 1)
        val shadow = shadowOf(service.get())
        val n = shadow.lastForegroundNotification
        assertEquals(Notifier.SERVICE_ID, shadow.lastForegroundNotificationId)
        assertEquals(Notifier.SERVICE, n.channelId)
        val stop = n.actions.single().actionIntent

        // The shadow exposes the Intent wrapped in the action's PendingIntent. A copy of it, sent
        // as a new start command, has the same effect as tapping Stop.
        shadowOf(stop).savedIntent.let { service.withIntent(Intent(it)).startCommand(0, 2) }
        assertFalse(app.prefs.state.value.background)
        assertTrue(shadow.isStoppedBySelf)
        assertTrue(shadow.isForegroundStopped)
    }
}
