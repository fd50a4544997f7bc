package app.hop.runtime

/** Reported health of a transport. */
data class TransportHealth(
    /** Whether the transport is healthy. */
    val healthy: Boolean = true,
    /** Free-form detail about the health state. */
    val detail: String = "",
)
