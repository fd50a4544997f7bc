package app.hop.android.real

// Adds a line to the controller's log.
internal fun RealController.addPartnerLog(s: String) = addLog(s)
