package app.hop.android.ui.screens

/**
 * Which sheet the panel is showing, at most one.
 */
internal enum class PanelSheet { VERIFY, HIDE_NEEDS_STRANGERS, CONFIRM_BLOCK, CONFIRM_UNVERIFY }
