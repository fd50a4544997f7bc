package app.hop.android.update

/**
 * A release's place in the version history: its [serial] and its [versionCode].
 * Both fields default to 0.
 */
data class ManifestFloor(val serial: Long = 0L, val versionCode: Int = 0)
