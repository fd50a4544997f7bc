package app.hop.android.model

/**
 * Where a send is routed right now.
 * Without a relay connection everything is routed over the mesh.
 */
enum class DeliveryPath {
    /** Routed over the mesh. */
    MESH,

    /** Relay is connected but the peer is not reachable yet. */
    RELAY_WAITING,

    /** Routed over the internet relay. */
    INTERNET;

    companion object {
        fun of(hops: Int?, onInternetRoute: Boolean, relayConnected: Boolean): DeliveryPath = when {
            // Checked first, so without a relay the other two arguments never matter.
            !relayConnected -> MESH
            onInternetRoute -> INTERNET
            // A known hop count keeps the send on MESH.
            hops == null -> RELAY_WAITING
            else -> MESH
        }
    }
}
