package app.hop.android.model

import kotlin.ranges.coerceAtLeast

/**
 * Split of reachable peers into direct ones, ones reached through the mesh, and ones
 * reached via internet.
 */
internal data class MeshCounts(val direct: Int, val viaMesh: Int, val viaInternet: Int) {
    val total: Int get() = direct + viaMesh + viaInternet

    companion object {
        /**
         * For example, reachable 10, direct 4, two one-hop and three multi-hop ring nodes give 2,
         * 3, 5.
         */
        fun of(state: HopUiState): MeshCounts {
            // Offline and relay ring nodes are left out of every count.
            val onlinePeers = state.ring.filter { it.online && !it.relay }
            // A node with hops below 1 is counted in neither onMesh nor beyond, but still in
            // viaInternet.
            val onMesh = onlinePeers.count { it.hops == 1 }
            val beyond = onlinePeers.count { it.hops > 1 }
            // Ring nodes are taken out of the direct and mesh counts; neither goes below zero.
            return MeshCounts(
                direct = (state.direct - onMesh).coerceAtLeast(0),
                viaMesh = (state.reachable - state.direct - beyond).coerceAtLeast(0),
                viaInternet = onlinePeers.size,
            )
        }
    }
}
