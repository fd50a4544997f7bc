package app.hop.android.model

/** A mesh transport, whether it's available, and how many links it has. */
data class TransportUi(val name: String, val available: Boolean, val links: Int)
