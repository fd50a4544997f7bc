package app.hop.android.debug

import android.content.Intent
import app.hop.android.HopApplication

/**
 * Debug intercept point. In this build it does nothing.
 */
object DebugHooks {
    /**
     * Ignores every intent and returns Unit, so callers see no effect.
     */
    fun handle(app: HopApplication, intent: Intent) = Unit
}
