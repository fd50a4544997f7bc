package app.hop.android.ui.orbit

import androidx.compose.ui.geometry.Offset

/** A label queued for placement this frame. */
internal class LabelCandidate(
    val prio: Int,
    val z: Float,
    val text: String,
    val anchor: Offset,
    val gap: Float,
    val alpha: Float,
)
