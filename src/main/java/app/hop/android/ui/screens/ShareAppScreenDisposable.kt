package app.hop.android.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.hop.android.share.AppShare

/**
 * Disposes [ShareAppScreen]'s effects: removes the lifecycle observer and
 * stops serving the APK ([AppShare.stop]) - unless the activity is only being
 * recreated for a configuration change, in which case the service keeps
 * running.
 */
class ShareAppScreenDisposable(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val context: Context,
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
    // A configuration change tears the activity down only to rebuild it.
    val changingConfigurations = context.activity()?.isChangingConfigurations ?: false
    // With no activity found this counts as a real exit and serving stops; only a configuration
    // change keeps the APK served.
    if (!changingConfigurations) AppShare.stop()
  }
}
