package app.hop.android.ui.voice

/**
 * A permission the current screen still needs granted: its label, whether it is [blocked],
 * and the [launch] action that asks for it.
 */
class PermissionAsk(val label: String, val blocked: Boolean, val launch: () -> Unit)
