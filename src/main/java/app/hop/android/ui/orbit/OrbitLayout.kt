package app.hop.android.ui.orbit

import app.hop.android.model.RingNode
import kotlin.math.*

/**
 * Everything the renderer needs for one node list: the placed people, the placed online
 * nodes, the relay with its position, the overflow count, and the framing fit derived
 * from them.
 */
internal data class OrbitLayout(
    val people: List<OrbitPlaced>,
    val online: List<OrbitPlaced>,
    /** The relay node, if any. */
    val relay: RingNode?,
    val relayPos: Vec3?,
    val overflow: Int,
) {
    /** Auto-fit: zoom the whole formation in when it's small, out when it's wide. */
    val fit: Float
        get() =
            (ORBIT_FIT_EXTENT / extent.coerceAtLeast(0.01f)).coerceIn(0.6f, 1f)

    val crowdAtRelay: Boolean get() = online.size > onlineRingCapacity(0)

    /**
     * People are searched first, so a key in both lists yields the person's position. An unknown
     * key gives null.
     */
    fun position(key: String): Vec3? =
        people.firstOrNull { it.node.key == key }?.pos
            ?: online.firstOrNull { it.node.key == key }?.pos

    val all: List<OrbitPlaced> get() = people + online

    /**
     * Radius the formation reaches from the origin: people, online nodes measured out
     * through the relay position, and the relay itself, each with a little padding.
     */
    val extent: Float
        get() {
            val pad = 0.05f // slack around each placed node
            // Online nodes are measured along the path through the relay, which is never shorter
            // than their straight distance. With no relay they count for nothing.
            val beyondRelay =
                relayPos?.let { r -> online.map { r.length() + (it.pos - r).length() + pad } } ?: emptyList()
            // An empty formation gives 0, which fit clamps to 1. An extent of 2.3 gives 0.6.
            return (
                people.map { it.pos.length() + pad } +
                    beyondRelay +
                    listOfNotNull(relayPos?.let { it.length() + 0.08f })
            ).maxOrNull() ?: 0f
        }
}

internal const val MAX_LAT = 0.90f // latitude limit in radians
internal const val MAX_ONLINE_NODES = 30
internal const val MAX_ORBIT_NODES = 150
internal const val ORBIT_FIT_EXTENT = 1.38f
internal const val YOU_RADIUS = 0.13f

/** Upper bound on the separation used for shells beyond the first. */
internal const val OUTER_SEPARATION = 0.30f

// Concentric rings around the relay position; spacing along each ring follows [ONLINE_PITCH].
internal const val ONLINE_RING0 = 0.20f
internal const val ONLINE_RING_STEP = 0.13f
internal const val ONLINE_PITCH = 0.14f

internal val SHELL_RADII = listOf(shellRadius(1), shellRadius(2), shellRadius(3))

internal val RELAY_POSITION = Vec3.fromAngles(0.55f, 1.05f) * 1.1f

/** Shell index (1..3) used to group nodes. */
internal fun shellOf(hops: Int): Int = hops.coerceIn(1, 3)

// Radius of the shell for a node [hops] away from You; deeper hops creep outward up to a cap.
internal fun shellRadius(hops: Int): Float = when {
  hops <= 1 -> 0.42f
  hops == 2 -> 0.68f
  hops == 3 -> 0.92f
  else -> (0.92f + (hops - 3) * 0.05f).coerceAtMost(1.07f)
}

/**
 * Nodes placed on the mesh shells: not the relay, not online, and reached over
 * the internet only when they are hubs.
 */
internal fun meshPeople(ring: List<RingNode>): List<RingNode> =
  ring.filter { !it.relay && !it.online && (!it.viaInternet || it.hub) }

// Lower values are drawn first: verified, then direct, then hubs, then by hop count.
internal fun orbitPriority(n: RingNode): Int = when {
  n.verified -> 0
  n.hops == 1 -> 1 // direct but unverified
  n.hub -> 2
  else -> n.hops + 2
}

/** Scale (0.55..1) that keeps the online peers and the relay position inside the screen margins. */
internal fun screenFit(
  layout: OrbitLayout,
  pitch: Float,
  width: Float,
  height: Float,
  centerY: Float,
  unitPx: Float,
  marginX: Float,
  marginTop: Float,
  marginBottom: Float,
): Float {
  val projection = OrbitProjection(0f, pitch, 1f, width, height, unitPx, centerY = centerY)
  val points = layout.online.map { it.pos } + listOfNotNull(layout.relayPos)
  val out = FloatArray(4)
  var scale = 1f
  for (p in points) {
    val r = hypot(p.x, p.z)
    // Both ±hypot(x, z) are tested so the bound holds however the point turns about the y axis.
    for (x in floatArrayOf(r, -r)) {
      projection.project(x, p.y, 0f, out)
      val dx = abs(out[0] - projection.centerX)
      val dy = out[1] - centerY
      // Offsets within 1 px are skipped so the ratio never divides by a near-zero distance.
      if (dx > 1f) scale = min(scale, (width / 2 - marginX) / dx)
      if (dy < -1f) scale = min(scale, (centerY - marginTop) / -dy)
      if (dy > 1f) scale = min(scale, (height - centerY - marginBottom) / dy)
    }
  }
  return scale.coerceIn(0.55f, 1f)
}

/** Places mesh people on hop shells and online peers on rings around the relay position. */
internal fun layoutOrbit(ring: List<RingNode>, showRelay: Boolean, maxNodes: Int = MAX_ORBIT_NODES): OrbitLayout {
  val relay = ring.firstOrNull { it.relay }
  val people = meshPeople(ring).distinctBy { it.key }.sortedWith(
    compareBy({ orbitPriority(it) }, { it.hops }, { it.key }),
  )
  val drawn = people.take(maxNodes)
  // The overflow count includes both dropped mesh nodes and dropped online peers.
  var extraOverflow = people.size - drawn.size
  val byKey = LinkedHashMap<String, Vec3>()
  for (shell in 1..3) {
    val group = drawn.filter { shellOf(it.hops) == shell }.sortedBy { it.key }
    if (group.isEmpty()) continue
    val pos = HashMap<String, Vec3>()
    val groups = LinkedHashMap<String?, MutableList<RingNode>>()
    for (n in group) {
      // Only a via node already placed on an earlier shell can act as a parent, because byKey
      // receives this shell's positions only after relax.
      val k = if (shell > 1) n.via?.takeIf { it in byKey } else null
      groups.getOrPut(k) { ArrayList() }.add(n)
    }
    for ((parent, kids) in groups) {
      if (parent != null) {
        // Children spiral out from their parent's direction.
        val base = byKey.getValue(parent)
        val phi0 = atan2(base.x, base.z)
        val theta0 = asin(base.y.coerceIn(-1f, 1f))
        val sorted = kids.sortedBy { mix(it.key, 3) }
        sorted.forEachIndexed { i, n ->
          val r = 0.20f * sqrt(i.toFloat())
          val lat = theta0 + r * sin((i * 2.39996f).toDouble()).toFloat() // golden angle
          // Dividing by cos(lat) widens longitude steps away from the equator. The 0.3 floor
          // bounds that widening near the latitude limit.
          val phi = phi0 + r * cos((i * 2.39996f).toDouble()).toFloat() / cos(theta0).coerceAtLeast(0.3f)
          pos[n.key] = clampLat(Vec3.fromAngles(phi, lat))
        }
      } else {
        // Nodes without a placed parent are spread evenly around the shell from a
        // seeded seam, with a little jitter; each shell is turned a bit further.
        val sorted = kids.sortedBy { mix(it.key, 1) }
        val seam = (unit01(mix(sorted.first().key, 4)) * 2 * PI).toFloat()
        sorted.forEachIndexed { i, n ->
          val jitter = (unit01(mix(n.key, 5)) - 0.5f) * (PI.toFloat() / sorted.size) * 0.5f
          val lat = (unit01(mix(n.key, 2)) * 2 - 1) * MAX_LAT * 0.6f
          pos[n.key] = Vec3.fromAngles(
            (i * (2 * PI) / sorted.size).toFloat() + seam + jitter + shell * 0.9f,
            lat,
          )
        }
      }
    }
    // Push crowded nodes apart; shells beyond the first use at most the outer separation.
    val keys = group.map { it.key }
    val poles = Array(keys.size) { pos.getValue(keys[it]) }
    val separation = separationFor(keys.size).let { if (shell == 1) it else minOf(it, OUTER_SEPARATION) }
    relax(poles, separation)
    keys.indices.forEach { byKey[keys[it]] = poles[it] }
  }
  // Hops above 3 share shell 3's directions but sit farther out: hops 5 gives 1.02, and hops 7 is
  // capped at 1.07.
  val placedMesh = drawn.map { OrbitPlaced(it, byKey.getValue(it.key).times(shellRadius(it.hops))) }

  val onlinePeers = ring.filter { it.online && !it.relay }.distinctBy { it.key }
    .sortedWith(compareBy({ !it.verified }, { it.name.lowercase() }, { it.key }))
  val onlineDrawn = onlinePeers.take(MAX_ONLINE_NODES)
  extraOverflow += onlinePeers.size - onlineDrawn.size
  // The relay position is used when there is a relay, it is requested, or there are online peers.
  val relayPos = if (relay != null || showRelay || onlineDrawn.isNotEmpty()) RELAY_POSITION else null
  val placedOnline = relayPos?.let { onlineDrawn.mapIndexed { i, n -> OrbitPlaced(n, aroundRelay(it, i, onlineDrawn.size)) } }
    ?: emptyList()

  return OrbitLayout(placedMesh, placedOnline, relay, relayPos, extraOverflow)
}

internal fun onlineRingCapacity(j: Int): Int {
  val r = ONLINE_RING0 + j * ONLINE_RING_STEP
  // The count is ring circumference over pitch, truncated. Ring 0 holds 8 and ring 1 holds 14.
  return (2 * PI * r / ONLINE_PITCH).toInt()
}

// Position of the [i]-th of [n] online peers on rings around [relay]; the ring index stops at 8.
internal fun aroundRelay(relay: Vec3, i: Int, n: Int): Vec3 {
  val center = Vec3(1f, 0f, 0f)
  val side = Vec3(0f, 0f, 1f)
  var base = 0
  var ring = 0
  // Rings 0 to 2 hold 42 peers, so MAX_ONLINE_NODES never reaches the ring-8 stop.
  while (ring < 8 && i >= base + onlineRingCapacity(ring)) {
    base += onlineRingCapacity(ring)
    ring++
  }
  // The last ring spreads only the remaining peers evenly around it. The floor of 1 avoids
  // dividing by zero when i ≥ n.
  val cap = onlineRingCapacity(ring).coerceAtMost(n - base).coerceAtLeast(1)
  val a = (2.0 * PI * (i - base) / cap).toFloat() + 0.4f
  val theta = a + 0.37f * ring
  val r = ONLINE_RING0 + ring * ONLINE_RING_STEP
  return relay + (center * cos(theta) + side * sin(theta)) * r
}

private fun clampLat(v: Vec3): Vec3 {
  val n = v.normalized()
  val lat = asin(n.y.coerceIn(-1f, 1f))
  if (abs(lat) <= MAX_LAT) return n
  return Vec3.fromAngles(atan2(n.x, n.z), lat.coerceIn(-MAX_LAT, MAX_LAT))
}

/** Great-circle spacing for [n] points sharing the band within [MAX_LAT] of the equator. */
internal fun separationFor(n: Int): Float =
  (sqrt((sin(MAX_LAT.toDouble()) * (4 * PI)).toFloat() / n.coerceAtLeast(1)) * 0.9f).coerceIn(0.11f, 1.2f)

/**
 * Pushes every pair closer than [sep] (great-circle radians) apart by half the
 * shortfall, stopping early once no pair is too close.
 */
internal fun relax(pos: Array<Vec3>, sep: Float, iterations: Int = 40) {
  val n = pos.size
  // A single point is still clamped, so relax always returns positions within MAX_LAT.
  if (n < 2) {
    for (i in pos.indices) pos[i] = clampLat(pos[i])
    return
  }
  // The points are unit vectors, so an angle of sep corresponds to a chord of 2·sin(sep/2). For
  // example, sep 0.30 gives a chord of about 0.299, which is compared directly against the
  // distance.
  val push = 2 * sin((sep / 2).toDouble()).toFloat()
  repeat(iterations) {
    var cramped = false
    for (a in pos.indices) {
      for (b in a + 1 until pos.size) {
        val diff = pos[a] - pos[b]
        val d = diff.length()
        if (d >= push) continue
        cramped = true
        val step =
          if (d < 1e-4f) {
            val perp = Vec3.UP.cross(pos[a])
            val axis = if (perp.length() < 1e-3f) Vec3(1f, 0f, 0f) else perp.normalized()
            axis * (if ((a + b) % 2 == 0) 1f else -1f) * (push / 2)
          } else {
            // Each point moves half the chord shortfall along their difference before clamping
            // renormalizes it.
            diff * ((push - d) / d / 2)
          }
        pos[a] = clampLat(pos[a] + step)
        pos[b] = clampLat(pos[b] - step)
      }
    }
    if (!cramped) return
  }
}

// Seeded integer hash of [key].
internal fun mix(key: String, salt: Int): Int {
  // String.hashCode is fixed by the platform, so each key gets the same hash and position on every
  // run.
  var h = key.hashCode() * -0x61c8864f + salt * -0x7a143595
  h = h xor (h ushr 16)
  h *= 0x7feb352d
  h = h xor (h ushr 15)
  h *= -0x7b935975
  return h xor (h ushr 16)
}

/**
 * This reads the hash as unsigned and divides by 2^32. Float rounding can still yield exactly 1.0.
 */
private fun unit01(h: Int): Float = (h.toLong() and 0xffffffffL).toFloat() / 4_294_967_296f
