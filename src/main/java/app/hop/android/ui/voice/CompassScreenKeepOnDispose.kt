package app.hop.android.ui.voice

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Undoes the screen-awake state set on the room compass screen, on leaving it. */
class CompassScreenKeepOnDispose(private val view: View) : DisposableEffectResult {
	/**
	 * Clears the flag outright, whatever other views have requested.
	 */
	override fun dispose() { view.keepScreenOn = false }
}
