package app.hop.android.real

// A suspend step that does nothing.
internal val partnerTickNoop: suspend () -> Unit = {}
