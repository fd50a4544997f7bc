/*
 * When invoked, calls onOpen with the key of the summary's contact.
 */
package app.hop.android.ui.screens

internal class ChatOpenClick(private val onOpen: (String) -> Unit, private val s: app.hop.android.model.ChatSummary) : Function0<kotlin.Unit> {
  override fun invoke() {
    onOpen(s.contact.key)
  }
}
