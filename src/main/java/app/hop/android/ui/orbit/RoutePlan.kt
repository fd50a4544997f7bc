package app.hop.android.ui.orbit

import app.hop.android.model.RingNode

/** The resolved route: ordered steps from this device to the last entry of [steps]. */
data class RoutePlan(
    val steps: List<RouteStep>,
    /** Whether the route is known. */
    val known: Boolean,
) {
    /** Links along the route, each anonymous step counting its hops; 0 while the route is unknown. */
    val links: Int get() = if (!known) 0 else steps.sumOf { if (it is RouteStep.Anonymous) it.count else 1 } - 1

    /** Whether the route passes through a relay. */
    val viaRelay: Boolean get() = steps.any { it is RouteStep.Relay }

    /** The number of anonymous hops. */
    val anonymous: Int get() = steps.sumOf { (it as? RouteStep.Anonymous)?.count ?: 0 }

    /**
     * The first hop after this device, when the route is known and has a step between this device
     * and the target.
     */
    val nextHop: RouteStep? get() = if (known && steps.size > 2) steps[1] else null

    /**
     * Counting links in a known route, You, Anonymous(3), Target gives 1 + 3 + 1 - 1 = 3. A plan
     * from none() gives 0 links and no nextHop. With a null target its steps are only [You].
     */
    companion object {
        /** No route: only this device and the target, if any, with the route marked unknown. */
        fun none(target: RingNode?): RoutePlan =
            RoutePlan(listOfNotNull<RouteStep>(RouteStep.You, target?.let { RouteStep.Target(it) }), known = false)
    }
}
