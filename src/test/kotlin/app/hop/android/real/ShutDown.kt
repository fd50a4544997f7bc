package app.hop.android.real

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/**
 * Ends a controller as the process's death would, for the next test: its launches end first (a
 * start still opening the data would otherwise go on to listen on the LAN port), then its runtime
 * stops the transports.
 */
fun RealController.shutDown() {
    runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    runtime?.close()
}
