package app.hop.android.real

/** Which guard currently stretches the spacing of a fast run (null = full speed). */
enum class DevTestSlowdown { NOT_VERIFIED, NOT_IN_MESH, BATTERY_SAVER }
