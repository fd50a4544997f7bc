package app.hop.android.ui.screens

import app.hop.android.location.Fix

/** Location-sharing state and actions for a chat: the [share] flag, permission and location
 *  state, the latest [fix] (may be null), [onToggle] to switch sharing and [onFix] to request
 *  a fix. */
internal class LocationUi(
    val share: Boolean,
    val hasPermission: Boolean,
    val locationOn: Boolean,
    val fix: Fix?,
    val onToggle: (Boolean) -> Unit,
    val onFix: () -> Unit,
)
