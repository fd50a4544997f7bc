package app.hop.android.ui.voice

import app.hop.core.voice.SourceCompass

/**
 * Spoken compass guidance for one frame: the distance to the source, the words to say, the
 * clock-face [hour] it lies in (`null` when there is none), and whether the listener is at the source.
 */
class CompassWords(
	val meters: Double,
	val words: String,
	val hour: Int?,
	val atSource: Boolean,
	val compass: SourceCompass
)
