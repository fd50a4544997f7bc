package app.hop.android.ui.voice

import app.hop.android.voice.RoomItem

/**
 * The outcome of resolving a room input: the [RoomItem], if any, whether the input came from a
 * QR code, and any problem to show to the user.
 */
class Resolved(val item: RoomItem?, val fromQr: Boolean, val problem: String? = null)
