package app.hop.android.voice

/** Notification's VO transport actions, as the user sees them. */
enum class NotifAction { MIC_OFF, MIC_ON, OPEN, MUTE, UNMUTE, LEAVE }
