package app.hop.android.ui.components

import androidx.compose.ui.geometry.Offset
import app.hop.android.model.RingNode

/**
 * The full spatial layout of one radar scene: the placed peers, the concentric distance
 * rings, the Internet plate and relay, and the centre chip.
 */
internal data class RadarLayout(
    val center: Offset,
    val radii: List<Float>,
    /** Radius of the plate carrying the Internet relay. */
    val plate: Float,
    val people: List<Placed>,
    val overflow: Int,
    /** Polyline waypoints, keyed by id. */
    val threads: Map<String, List<Offset>>,
    /** Endpoints for the anonymous participants, keyed by id. */
    val anonymous: Map<String, List<Offset>>,
    val relay: Offset?,
    val relayNode: RingNode?,
    /** Count of internet participants beyond those shown. */
    val internetOverflow: Int = 0,
    /** Where the centre chip renders, or null when there is none. */
    val chip: Offset? = null,
)
