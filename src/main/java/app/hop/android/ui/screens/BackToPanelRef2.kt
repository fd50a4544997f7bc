/*
 * Holds the panelSheet and panel states and calls backToPanel with both each time it is invoked.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.MutableState

internal class BackToPanelRef2(private val panelSheet: MutableState<PanelSheet?>, private val panel: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    backToPanel(panelSheet, panel)
  }
}
