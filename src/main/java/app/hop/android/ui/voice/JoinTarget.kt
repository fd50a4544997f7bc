package app.hop.android.ui.voice

import app.hop.android.voice.RoomItem

/** What to join: a listed room or one given by a shared link. */
sealed interface JoinTarget {
	/** A listed room, with an optional password and whether to join it straight away. */
	data class Listed(val item: RoomItem, val password: String? = null, val autoJoin: Boolean = false) : JoinTarget
	/** A room given by a shared link. */
	data class FromLink(val link: String) : JoinTarget
}
