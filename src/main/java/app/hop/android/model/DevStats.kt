package app.hop.android.model

/**
 * Developer view snapshot: counters and link info.
 */
data class DevStats(
    val nodeId: String = "",
    val direct: Int = 0, val knownProfiles: Int = 0, val routes: Int = 0,
    val stored: Int = 0, val seen: Int = 0,
    val sent: Long = 0, val received: Long = 0, val relayed: Long = 0, val duplicates: Long = 0,
    /** Drop reason -> count. */
    val drops: Map<String, Long> = emptyMap(),
    val links: List<String> = emptyList(),
    val log: List<String> = emptyList(),
    val transports: List<String> = emptyList(),
    val recovery: String? = null,
    /** Bluetooth status lines. */
    val bluetooth: List<String> = emptyList(),
)
