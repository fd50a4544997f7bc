package app.hop.android.ui.screens

/** Whether location permission is granted and whether location is switched on. */
data class LocationAccess(
    val hasPermission: Boolean,
    val locationOn: Boolean,
)
