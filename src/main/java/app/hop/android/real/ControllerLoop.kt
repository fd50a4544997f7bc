package app.hop.android.real

import android.util.Log
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/** Główna pętla sterownika (~1 s): cykliczne awarie logowane i zaraz wznawiane. */
internal suspend fun RealController.runControllerLoop() {
    var tick = 0
    while (true) {
        try {
            refresh()
            sweepExpired()
            countInternet()
            presenceTick()
            pushTick()
            partnerTick()
            devTestTick()
            // Skipped when an earlier step throws, delaying the periodic steps; done before the
            // checks, so they never run on the first pass.
            tick++
            // Co ~5 s: sprawdzenie transportów, Nearby, okresowe odzyskiwanie łącza i Bluetooth.
            if (tick % 5 == 0) { checkTransports(); nearbyTick(); recoverNow(LinkRecovery.Trigger.PERIODIC); bluetoothTick() }
            // Co ~30 s: bateria + resynchronizacja sealed z dysku.
            if (tick % 30 == 0) {
                checkBattery()
                prefs.loadSealed()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the loop rather than being logged.
            throw e
        } catch (e: Exception) {
            Log.e("HopController", "controller loop", e)
            addLog("błąd: ${e.javaClass.simpleName}: ${e.message}")
        }
        delay(1000)
    }
}
