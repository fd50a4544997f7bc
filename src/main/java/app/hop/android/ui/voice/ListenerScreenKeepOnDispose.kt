package app.hop.android.ui.voice

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Undoes the screen-awake state set when viewing the listener room, on leaving. */
class ListenerScreenKeepOnDispose(private val view: View) : DisposableEffectResult {
	/**
	 * Clears the flag outright, whatever other views have requested.
	 */
	override fun dispose() { view.keepScreenOn = false }
}
