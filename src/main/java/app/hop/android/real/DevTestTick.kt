package app.hop.android.real

// `devTestContact` as a plain function of a node id.
internal fun RealController.devTestTick(): (String) -> Boolean = ::devTestContact
