package app.hop.android.real

import kotlinx.coroutines.delay

// Waits 30 s, then syncs over the internet.
internal suspend fun RealController.delayThenSyncInternet() {
    // delay is cancellable, so cancelling the calling coroutine before 30 s skips the sync.
    delay(30000L)
    syncInternet()
}
