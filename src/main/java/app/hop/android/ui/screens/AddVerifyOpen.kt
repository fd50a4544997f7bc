/*
 * Click handler that, when invoked, calls openAdd with its two captured state holders and its
 * target, which may be null.
 */
package app.hop.android.ui.screens

internal class AddVerifyOpen(private val target: app.hop.android.ui.screens.AddVerifyTarget?, private val adding: androidx.compose.runtime.MutableState<app.hop.android.ui.screens.AddVerifyTarget?>, private val addingOpen: androidx.compose.runtime.MutableState<Boolean>) : Function0<kotlin.Unit> {
  override fun invoke() {
    openAdd(adding, addingOpen, target)
  }
}
