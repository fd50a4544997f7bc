package app.hop.mesh

import app.hop.core.model.NodeId

/** Що змінилося в маршрутах. */
data class RouteChange(
    val reachabilityChanged: Boolean,
    val distancesChanged: Boolean,
    /** Чи збільшилася відстань до якогось призначення. */
    val distanceIncreased: Boolean = false,
    /** Призначення, маршрут до яких змінився. */
    val changed: Set<NodeId> = emptySet(),
) {
    /**
     * Any reachability change or a longer distance is urgent; distances that only shrink are not.
     */
    val urgent get() = reachabilityChanged || distanceIncreased

    companion object {
        val NONE = RouteChange(false, false)
    }
}
