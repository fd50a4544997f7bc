/*
 * Supplies the result a resume-pause lifecycle effect returns; on pause or disposal it runs an
 * empty block in the captured scope.
 */
package app.hop.android.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class AppLockRowPauseEffectResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        scope.run { }
    }
}
