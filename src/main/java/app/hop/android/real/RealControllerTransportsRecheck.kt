package app.hop.android.real

/** Run from the radio-state receiver: re-checks the available transports. */
suspend fun RealController.recheckTransportsOnReceive() {
    // Public twin of checkTransportsOnReceive, doing the same single check.
    checkTransports()
}
