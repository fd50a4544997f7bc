package app.hop.android.model

import app.hop.android.InternetMode

/** Live state of the hop-grid connection that the UI shows as "grid on / off". */
data class GridUi(
    /** What the user wants hop to do. */
    val mode: InternetMode = InternetMode.OFF,
    /** Relay the app is on the grid through; null = not connected. */
    val relay: String? = null,
    val connected: Boolean = false,
    /** Opening the connection right now (before the relay confirms). */
    val connecting: Boolean = false,
    /** Serving as a relay for others; may be paused. */
    val hub: Boolean = false,
    val hubPaused: Boolean = false,
    /** Traffic counted today and the hub limit in MB, for the UI. */
    val bytesToday: Long = 0,
    val hubLimitMb: Int = 20,
    /** Why the connection is being refused; null = no problem. */
    val problem: String? = null,
    val relayOffersPush: Boolean = false,
) {
    /** Grid on in any mode other than OFF. */
    val onGrid: Boolean get() = mode != InternetMode.OFF
}
