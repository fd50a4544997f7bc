/*
 * Suspending callback that loads a message's image bytes through the controller's messageImage,
 * which may return null.
 */
package app.hop.android.ui.screens

import app.hop.android.model.HopController

internal class LoadMessageImageRef(private val controller: HopController) : suspend (String) -> ByteArray? {
  override suspend fun invoke(id: String): ByteArray? = controller.messageImage(id)
}
