/*
 * Ignores each emitted UiPrefs value and just calls syncInternet on the controller.
 */
package app.hop.android.real

import app.hop.android.UiPrefs

import kotlinx.coroutines.flow.FlowCollector

internal class PrefsCollector(private val controller: RealController) : FlowCollector<UiPrefs> {
    override suspend fun emit(value: UiPrefs) {
        controller.syncInternet()
    }
}
