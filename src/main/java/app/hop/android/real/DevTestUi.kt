package app.hop.android.real

// `nameOf` as a plain function from a node id to its display name.
internal fun RealController.devTestUi(): (String) -> String = ::nameOf
