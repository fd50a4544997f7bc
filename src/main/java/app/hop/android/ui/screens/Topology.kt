package app.hop.android.ui.screens

/** How a peer is reached: hop count, the relaying peer and the link flags. */
internal data class Topology(
    val key: String,
    val hops: Int,
    val via: String?,
    val verified: Boolean,
    val hub: Boolean,
    val relay: Boolean,
    val viaInternet: Boolean,
    val online: Boolean,
    val alsoLocal: Boolean,
)
