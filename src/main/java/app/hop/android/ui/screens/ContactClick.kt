package app.hop.android.ui.screens

// A contact that can't be written to yet opens the add/verify flow when a
// controller is available; otherwise the chat opens.
internal class ContactClick(private val ui: app.hop.android.model.ContactUi, private val controller: app.hop.android.model.HopController?, private val onOpen: (String) -> Unit, private val target: app.hop.android.ui.screens.AddVerifyTarget, private val adding: androidx.compose.runtime.MutableState<app.hop.android.ui.screens.AddVerifyTarget?>, private val addingOpen: androidx.compose.runtime.MutableState<Boolean>) : Function0<kotlin.Unit> {
  override fun invoke() {
    // Both branches return at once. The chat opens only when the contact can be written to, or
    // when no controller exists.
    if (!ui.canWrite && controller != null) {
      openAdd(adding, addingOpen, target)
      return
    } else {
      onOpen(ui.key)
      return
    }
  }
}
