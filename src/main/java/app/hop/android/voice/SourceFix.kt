package app.hop.android.voice

/**
 * Latitude and longitude are stored as integer E7 values, and accuracyM may be null.
 */
public data class SourceFix(
    val latE7: Int,
    val lonE7: Int,
    val accuracyM: Int?,
    /** Time of the fix, in ms. */
    val locatedAtMs: Long,
)
