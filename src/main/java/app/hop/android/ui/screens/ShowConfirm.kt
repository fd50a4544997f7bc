/*
 * When invoked, hands the captured chat summary and confirm state holder to setConfirm.
 */
package app.hop.android.ui.screens

internal class ShowConfirm(private val s: app.hop.android.model.ChatSummary, private val confirm: androidx.compose.runtime.MutableState<app.hop.android.model.ChatSummary?>) : Function0<kotlin.Unit> {
  override fun invoke() {
    setConfirm(confirm, s)
  }
}
