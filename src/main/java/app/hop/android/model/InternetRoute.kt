package app.hop.android.model

import app.hop.android.InternetMode

/**
 * Overlays internet-bridge reachability onto the mesh ring.
 */
internal object InternetRoute {

    /**
     * Marks every non-relay node of `mesh` whose key is in `routeKeys` as reached via
     * internet, appends the `outside` nodes marked the same way, and keeps only the first
     * node per key.
     *
     * @param mesh      nodes known to the mesh.
     * @param routeKeys keys of peers reached through the internet bridge.
     * @param outside   nodes reached only via the internet.
     */
    fun classify(
        mesh: List<RingNode>,
        routeKeys: Set<String>,
        outside: List<RingNode>,
    ): List<RingNode> {
        // Relay nodes, and nodes whose key is not in routeKeys, pass through unchanged.
        val marked = mesh.map { n ->
            if (!n.relay && n.key in routeKeys) {
                n.copy(
                    viaInternet = true,
                    // A direct node not yet marked via internet keeps its other first hops;
                    // any other routed node loses them.
                    firstHop = if (n.hops == 1 && !n.viaInternet) {
                        // For example, a direct node with first hops {WIFI_LAN, INTERNET} keeps
                        // {WIFI_LAN}.
                        n.firstHop - LinkKind.INTERNET
                    } else {
                        emptySet()
                    },
                    localLinks = setOf(LinkKind.INTERNET),
                )
            } else {
                n
            }
        }
        // Outside nodes keep their own firstHop and localLinks; only viaInternet is set.
        val reachedOutside = outside.map { it.copy(viaInternet = true) }
        // Mesh nodes come first, so a key present in both lists keeps its mesh entry.
        return (marked + reachedOutside).distinctBy { it.key }
    }

    /** Whether the internet link counts: only when the grid is set to always use it. */
    fun counted(state: HopUiState): Boolean = state.grid.mode == InternetMode.ALWAYS
}
