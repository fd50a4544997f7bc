package app.hop.android.voice

/** Why transport is paused. */
enum class PauseReason { MANUAL, CALL, FOCUS, HEADPHONES }
