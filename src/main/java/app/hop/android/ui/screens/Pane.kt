package app.hop.android.ui.screens

/**
 * Which pane is shown: choosing, starting, or serving.
 */
internal enum class Pane { CHOOSE, STARTING, SERVING }
