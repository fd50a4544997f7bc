package app.hop.android.voice

import app.hop.android.model.Author

/**
 * One participant in the room, as the UI draws them.
 */
data class ParticipantUi(
    val index: Int,
    val key: String,
    val claimed: String,
    val author: Author,
    val joinedAtMs: Long,
    val speaker: Boolean,
    /** Talking right now. */
    val talking: Boolean,
    /** The floor was revoked. */
    val floorRevoked: Boolean = false,
)
