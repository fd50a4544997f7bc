package app.hop.android.ui.screens

/**
 * Process-wide singleton holding one shared value; null until assigned.
 */
object VendorPreview {
    /** Manufacturer string override; `@Volatile` so updates from another thread are visible. */
    @Volatile
    var manufacturer: String? = null
}
