/*
 * Holds route points, anonymous points, their label position and segment count.
 */
package app.hop.android.ui.orbit

class RouteGeometry(
    val points: List<Vec3>,
    val anonymous: List<Vec3>,
    val anonymousLabelAt: Vec3?,
    val segments: Int,
)
