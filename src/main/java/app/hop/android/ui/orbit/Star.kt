package app.hop.android.ui.orbit

/** A background star: its place on the shell, base [size] in dp, and twinkle [phase] and [speed]. */
internal data class Star(val x: Float, val y: Float, val z: Float, val size: Float, val phase: Float, val speed: Float)
