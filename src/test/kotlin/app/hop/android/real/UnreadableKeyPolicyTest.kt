/*
 * Checks the pair that afterFailure returns. Five attempts count nothing. At six attempts the
 * relaunch count rises by one, and a count of three means giving up.
 */
package app.hop.android.real

import org.junit.Assert.assertEquals
import org.junit.Test

class UnreadableKeyPolicyTest {
    @Test
    fun countsALaunchAtTheSixthTryAndGivesUpOnTheThird() {
        assertEquals(null to false, UnreadableKeyPolicy.afterFailure(attempts = 5, relaunches = 2))
        assertEquals(1 to false, UnreadableKeyPolicy.afterFailure(attempts = 6, relaunches = 0))
        assertEquals(2 to false, UnreadableKeyPolicy.afterFailure(attempts = 6, relaunches = 1))
        assertEquals(3 to true, UnreadableKeyPolicy.afterFailure(attempts = 6, relaunches = 2))
    }
}
