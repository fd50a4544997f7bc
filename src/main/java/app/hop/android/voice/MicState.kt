package app.hop.android.voice

/** Stan mikrofonu. */
enum class MicState { MUTED, LIVE, NO_PERMISSION, CALL }
