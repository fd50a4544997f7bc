package app.hop.android.real

// Run a suspend step, then publish the fresh state to the UI.
internal suspend fun RealController.onThreadThenPublish(block: suspend () -> Unit) { block(); publish() }
