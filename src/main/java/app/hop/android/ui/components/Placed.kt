/*
 * Records where a ring node was placed: position, angle, ring index and r.
 */
package app.hop.android.ui.components

import androidx.compose.ui.geometry.Offset
import app.hop.android.model.RingNode

data class Placed(val node: RingNode, val at: Offset, val angle: Double, val ring: Int, val r: Float)
