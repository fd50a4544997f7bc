/*
 * When invoked, hands the captured chat summary and actions state holder to setActions.
 */
package app.hop.android.ui.screens

internal class ShowActions(private val s: app.hop.android.model.ChatSummary, private val actions: androidx.compose.runtime.MutableState<app.hop.android.model.ChatSummary?>) : Function0<kotlin.Unit> {
  override fun invoke() {
    setActions(actions, s)
  }
}
