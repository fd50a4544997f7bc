package app.hop.android.voice

/** Phase of the VO-style PTT face. */
enum class PttState { FREE, WAITING, TALKING, BUSY, NO_FLOOR, NO_MIC, RECONNECTING }
