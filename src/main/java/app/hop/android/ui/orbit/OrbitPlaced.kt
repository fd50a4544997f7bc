package app.hop.android.ui.orbit

import app.hop.android.model.RingNode

/** Node ring kèm vị trí 3D. */
internal data class OrbitPlaced(val node: RingNode, val pos: Vec3)
