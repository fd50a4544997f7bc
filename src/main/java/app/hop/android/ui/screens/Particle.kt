package app.hop.android.ui.screens

/**
 * A plain class, not a data class, so equality is by identity and there is no copy or componentN.
 */
private class Particle(angle: Float, distance: Float, radius: Float, tint: Float, delay: Float) {
    val angle = angle; val distance = distance; val radius = radius; val tint = tint; val delay = delay
}
