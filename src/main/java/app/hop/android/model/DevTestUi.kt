package app.hop.android.model

import app.hop.android.real.DevTestSlowdown

/** State of the running delivery test. */
data class DevTestUi(
    val peer: String,
    val peerName: String,
    val everySec: Int,
    /** Hours the test was set to last; null = until-stopped. */
    val hours: Int?,
    val sent: Int,
    val nextAtMs: Long,
    /** Epoch ms the test ends, or null = until-stopped. */
    val endsAtMs: Long?,
    val lastText: String?,
    val problem: String?,
    val fast: Boolean = false,
    val slowdown: DevTestSlowdown? = null,
    val vanish: Boolean = false,
)
