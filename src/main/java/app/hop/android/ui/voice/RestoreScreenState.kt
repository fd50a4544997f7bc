package app.hop.android.ui.voice

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Undoes the screen-awake and brightness state set by the full-screen room QR, on leaving. */
class RestoreScreenState(
	private val view: View,
	private val window: Window?,
	private val oldBrightness: Float?,
) : DisposableEffectResult {
	override fun dispose() {
		view.keepScreenOn = false
		if (window != null) {
			// Reassigning attributes applies the change; a null oldBrightness returns to the
			// system brightness.
			window.attributes = window.attributes?.also { it.screenBrightness = oldBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
		}
	}
}
