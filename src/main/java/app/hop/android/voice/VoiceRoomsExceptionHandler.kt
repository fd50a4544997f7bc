/*
 * A coroutine exception handler that logs uncaught task failures under the HopVoice tag.
 */
package app.hop.android.voice

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// Nečakaná chyba background úlohy sa zapíše.
class VoiceRoomsExceptionHandler(
  key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  /**
   * It only logs here; the failure is not rethrown or reported anywhere else.
   */
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    Log.e("HopVoice", "voice task failed", exception)
  }
}
