package app.hop.android.real

import android.util.Log
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/** Uruchamia zadanie i wznawia je po zakończeniu lub awarii (z wykładniczym backoffem do 30 s); anulowanie przerywa pętlę. */
internal suspend fun RealController.supervise(name: String, block: suspend () -> Unit) {
    var delayMs = 1_000L
    while (true) {
        try {
            block()
            Log.w("HopController", "controller job $name ended, restarting")
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops supervision; every other Throwable restarts the job.
            throw e
        } catch (e: Throwable) {
            Log.e("HopController", "controller job $name failed, restarting", e)
            addLog("zadanie $name padło (${e.javaClass.simpleName}) — uruchamiam ponownie")
        }
        delay(delayMs)
        // Waits 1, 2, 4, 8, 16, then 30 s; never reset after a successful run.
        delayMs = minOf(delayMs * 2, 30_000L)
    }
}
