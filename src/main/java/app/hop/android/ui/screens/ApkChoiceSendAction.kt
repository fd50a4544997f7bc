/*
 * A callable tap handler that holds the scope, flags, context and APK, and forwards them unchanged
 * to apkChoiceSendFile.
 */
package app.hop.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import app.hop.android.share.InstalledApk
import kotlinx.coroutines.CoroutineScope

/** Hand the cached APK to the Android share sheet. */
internal data class ApkChoiceSendAction(
  private val scope: CoroutineScope,
  private val preparing: MutableState<Boolean>,
  private val sendFailed: MutableState<Boolean>,
  private val context: Context,
  private val apk: InstalledApk,
) : () -> Unit {
  /**
   * As a data class, two handlers built from equal values compare equal.
   */
  override fun invoke() {
    apkChoiceSendFile(scope, preparing, sendFailed, context, apk)
  }
}
