/*
 * Checks PushPolicy's pure decisions with fixed inputs and no Android runtime. They cover: when to
 * offer push, whether to register, unregister or do nothing, when a wake-up fetch may end, and
 * which missing piece is named first as blocking push.
 */
package app.hop.android.push

import app.hop.android.InternetMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PushPolicyTest {
    @Test
    fun offeredOnceOnTheChangeIntoAlways() {
        // Offered only on a change from another mode into ALWAYS, when push is available, not yet
        // enabled and not yet offered.
        assertTrue(PushPolicy.offer(InternetMode.SOS_ONLY, InternetMode.ALWAYS, available = true, enabled = false, offered = false))
        // Not at start-up, not again, not without FCM, not when push is already on.
        assertFalse(PushPolicy.offer(null, InternetMode.ALWAYS, true, false, false))
        assertFalse(PushPolicy.offer(InternetMode.OFF, InternetMode.ALWAYS, true, false, offered = true))
        assertFalse(PushPolicy.offer(InternetMode.OFF, InternetMode.ALWAYS, available = false, enabled = false, offered = false))
        assertFalse(PushPolicy.offer(InternetMode.OFF, InternetMode.ALWAYS, true, enabled = true, offered = false))
    }

    @Test
    fun registersWhileWantedAndUnregistersWhatMayStillBeOut() {
        // With the flags set and a token, it registers with that token when nothing may still be
        // registered.
        assertEquals(PushPolicy.Action.Register("t"), PushPolicy.action(true, true, true, "t", mayBeRegistered = false))
        // With no token, it does nothing, even though a registration may still be out.
        assertEquals(PushPolicy.Action.Nothing, PushPolicy.action(true, true, true, null, mayBeRegistered = true))
        // The second flag turned off, with a registration possibly still out, gives Unregister.
        assertEquals(PushPolicy.Action.Unregister, PushPolicy.action(true, false, true, "t", mayBeRegistered = true))
        // The first flag off gives Nothing, even with a token.
        assertEquals(PushPolicy.Action.Nothing, PushPolicy.action(false, true, true, "t", mayBeRegistered = false))
    }

    @Test
    fun aWakeEndsOnceTheLinkHasSettledAndGoneQuietOrAtTheCap() {
        // Never connected: not done, although 10 s have passed with nothing delivered.
        assertFalse(PushPolicy.fetchDone(connectedForMs = 0, sinceLastDeliveryMs = 10_000, elapsedMs = 10_000))
        // Connected for 5 s, but the last delivery was 500 ms ago, so not yet quiet.
        assertFalse(PushPolicy.fetchDone(connectedForMs = 5_000, sinceLastDeliveryMs = 500, elapsedMs = 6_000))
        // The same link after 2500 ms without a delivery counts as quiet.
        assertTrue(PushPolicy.fetchDone(connectedForMs = 5_000, sinceLastDeliveryMs = 2_500, elapsedMs = 6_000))
        // At 14000 ms elapsed it ends anyway, with no link at all.
        assertTrue(PushPolicy.fetchDone(connectedForMs = 0, sinceLastDeliveryMs = 0, elapsedMs = 14_000))
    }

    @Test
    fun blockerNamesTheFirstMissingPiece() {
        // The second flag false is reported as missing Play services, though the others are true.
        assertEquals(PushPolicy.Blocker.NO_PLAY_SERVICES, PushPolicy.blocker(true, false, true, true, true, true))
        assertEquals(PushPolicy.Blocker.INTERNET_NOT_ALWAYS, PushPolicy.blocker(true, true, true, false, true, true))
        // The relay is connected but has no push transport.
        assertEquals(PushPolicy.Blocker.RELAY_WITHOUT_PUSH, PushPolicy.blocker(true, true, true, true, true, false))
        // No blocker: without a relay connection, a missing push transport is not reported.
        assertNull(PushPolicy.blocker(true, true, true, true, relayConnected = false, relayPushTransport = false))
    }
}
