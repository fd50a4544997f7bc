package app.hop.android.ui.orbit

import app.hop.android.model.RingNode

/**
 * Dựng lộ trình từ danh sách node ring.
 *
 *  - target (không phải relay) không có trong ring → none(lastKnown).
 *  - online → You→Relay→Target; hops < 1 → none(target); hops == 1 → You→Target.
 *  - còn lại: qua via (Relay, hoặc Known nếu via cách 1 hop), các hop còn lại
 *    gộp thành một bước Anonymous.
 */
internal fun buildRoute(targetKey: String, ring: List<RingNode>, lastKnown: RingNode? = null): RoutePlan {
    // Relay nodes are skipped, so a relay key never becomes the target.
    val target = ring.firstOrNull { it.key == targetKey && !it.relay } ?: return RoutePlan.none(lastKnown)
    // May be null. An online target still gets a Relay step holding null.
    val relay = ring.firstOrNull { it.relay }
    when {
        // An online target always shows three steps, whatever its hop count.
        target.online -> return RoutePlan(listOf(RouteStep.You, RouteStep.Relay(relay), RouteStep.Target(target)), true)
        target.hops < 1 -> return RoutePlan.none(target)
        target.hops == 1 -> return RoutePlan(listOf(RouteStep.You, RouteStep.Target(target)), true)
        else -> {
            val via = target.via?.let { q -> ring.firstOrNull { it.key == q } }
            val steps = mutableListOf<RouteStep>()
            steps += RouteStep.You
            val anonymous: Int
            when {
                via != null && via.relay -> {
                    steps += RouteStep.Relay(via)
                    // For hops=4 via a relay, the route is You, Relay, Anonymous(2), Target.
                    anonymous = target.hops - 2
                }
                // Checking the key keeps the target from being listed as its own intermediary.
                via != null && via.hops == 1 && via.key != target.key -> {
                    steps += RouteStep.Known(via)
                    anonymous = target.hops - 2
                }
                else -> anonymous = target.hops - 1
            }
            // Zero remaining hops adds no Anonymous step. For example, hops=2 via a known node
            // gives You, Known, Target.
            if (anonymous > 0) steps += RouteStep.Anonymous(anonymous)
            steps += RouteStep.Target(target)
            return RoutePlan(steps, true)
        }
    }
}
