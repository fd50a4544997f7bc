/*
 * Logs any exception left uncaught by a coroutine whose context holds this handler, under the
 * HopController tag, and does nothing else with it.
 */
package app.hop.android.real

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

internal class ControllerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("HopController", "controller task failed", exception)
    }
}
