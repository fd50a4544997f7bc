package app.hop.android.real

/** Run from the radio-state receiver: re-checks the available transports. */
internal suspend fun RealController.checkTransportsOnReceive() {
    // Internal twin of recheckTransportsOnReceive; both only call checkTransports.
    checkTransports()
}
