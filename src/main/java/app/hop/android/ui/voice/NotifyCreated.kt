package app.hop.android.ui.voice

/** Reports a newly created room to the caller. */
fun notifyCreated(onCreated: () -> Unit) {
	// Runs synchronously; any exception from onCreated reaches this caller.
	onCreated()
}
