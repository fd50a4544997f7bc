/*
 * A callable tap handler that holds the context, APK, permission launcher and failure flag, and
 * forwards them to apkChoiceStartHotspot.
 */
package app.hop.android.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.hop.android.share.InstalledApk

/** The Wi-Fi-option tap: starts the hotspot. */
internal data class ApkChoiceWifiAction(
  private val context: Context,
  private val apk: InstalledApk,
  private val ask: ManagedActivityResultLauncher<String, Boolean>,
  private val sendFailed: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Every tap passes the same captured launcher and flag.
   */
  override fun invoke() {
    apkChoiceStartHotspot(context, apk, ask, sendFailed)
  }
}
