package app.hop.android.real

/** Run from the radio-state receiver: re-checks the system power saver. */
internal fun RealController.checkSystemSaverOnReceive() = checkSystemSaver()
