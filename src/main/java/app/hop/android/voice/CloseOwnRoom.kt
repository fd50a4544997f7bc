package app.hop.android.voice

/** The question a host must answer before joining another room: [title] and what closing means for the listeners. */
data class CloseOwnRoom(val title: String, val consequence: String)
