package app.hop.android.ui.voice

/**
 * Compile-time constant; other modules inline it, so changes need their recompilation.
 */
const val ROOMS_IN_NEARBY = 4
