package app.hop.android.ui.orbit

import app.hop.android.model.RingNode
import kotlin.math.exp

/**
 * Stable-identity + glide-position store. Keeps an [Item] per node `key` that
 * SURVIVES regroup/rebuilds, glides its `pos` toward the target each frame
 * (exponential ease), and manages enter/exit presence so nodes fade+scale in
 * and out instead of popping.
 */
internal class OrbitAnimator {
    class Item(val key: String, var node: RingNode, pos: Vec3, target: Vec3) {
        var pos = pos
        var target = target
        var presence = 0f
        var leaving = false
        internal var age = 0f // sec since enter
    }

    /**
     * Insertion order keeps `all` iterating nodes in first-seen order across syncs.
     */
    private val items = LinkedHashMap<String, Item>()

    fun item(key: String): Item? = items[key]

    val all: Collection<Item>
        get() = items.values

    /** Sync to a fresh layout [targets]; [instant] rebases with no glide/fade. */
    fun sync(targets: List<OrbitPlaced>, instant: Boolean) {
        val present = HashSet<String>(targets.size * 2)
        for (p in targets) {
            present.add(p.node.key)
            val existing = items[p.node.key]
            if (existing == null) {
                // New node: glides from 0.82 of its position out to its real orbit spot.
                val from = if (instant) p.pos else p.pos * 0.82f
                items[p.node.key] =
                    Item(p.node.key, p.node, from, p.pos).apply {
                        if (instant) {
                            presence = 1f
                            // Setting age to APPEAR marks the entrance as already finished.
                            age = APPEAR
                        }
                    }
            } else {
                existing.node = p.node
                existing.target = p.pos
                if (existing.leaving) {
                    // Presence is not reset; it climbs back from its current value.
                    existing.leaving = false // re-entered mid-exit
                }
                if (instant) {
                    existing.pos = p.pos
                    existing.presence = 1f
                }
            }
        }
        // Absent in the new layout → leave the scene.
        val gone = items.values.filter { it.key !in present }
        // Non-instant exits stay until step drains their presence to zero.
        for (item in gone) if (instant) items.remove(item.key) else item.leaving = true
    }

    /** Advance glides + presence by [dt]; drop finished exits. True if still animating. */
    fun step(dt: Float): Boolean {
        // Zero or negative dt leaves every item untouched.
        if (dt <= 0f) return isAnimating()
        // Frame-rate independent ease: dt 0.016 s gives k ≈ 0.070; one GLIDE of total time covers
        // about 63% of the gap.
        val k = 1f - exp(-dt / GLIDE)
        val gone = ArrayList<String>()
        for (item in items.values) {
            item.age += dt
            if (item.leaving) {
                // Leaving items freeze in place; from full presence they are removed after VANISH,
                // 0.55 s.
                item.presence -= dt / VANISH
                if (item.presence <= 0f) {
                    gone.add(item.key)
                }
            } else if (item.presence < 1f) {
                item.presence = (item.presence + dt / APPEAR).coerceAtMost(1f)
            }
            if (!item.leaving) {
                item.pos = lerp(item.pos, item.target, k) // glide toward new target
                // Snapping makes pos equal target exactly, which isAnimating needs to report
                // false.
                if ((item.pos - item.target).length() < 0.0005f) item.pos = item.target // settle (stop jitter)
            }
        }
        for (key in gone) items.remove(key)
        return isAnimating()
    }

    fun isAnimating(): Boolean =
        items.values.any { it.leaving || it.presence < 1f || it.pos != it.target }

    /** Enter overshoots (easeOutBack) before settling; exit shrinks out. */
    fun scaleOf(item: Item): Float = if (item.leaving) item.presence.coerceIn(0f, 1f) else easeOutBack(item.presence)

    companion object {
        const val GLIDE = 0.22f // s — glide time constant
        const val APPEAR = 0.7f // s — fade+scale in
        const val VANISH = 0.55f // s — fade+shrink out
    }
}
