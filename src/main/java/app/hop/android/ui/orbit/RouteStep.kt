package app.hop.android.ui.orbit

import app.hop.android.model.RingNode

/** One step of a resolved route. */
sealed interface RouteStep {
    /**
     * Placed first in every plan built by [RoutePlan.none].
     */
    data object You : RouteStep

    data class Known(val node: RingNode) : RouteStep

    /** A relaying peer, if its node is known. */
    data class Relay(val node: RingNode?) : RouteStep

    /** Consecutive hops the map knows nothing about. */
    data class Anonymous(val count: Int) : RouteStep

    /**
     * Placed last in every plan built by [RoutePlan.none].
     */
    data class Target(val node: RingNode) : RouteStep
}
