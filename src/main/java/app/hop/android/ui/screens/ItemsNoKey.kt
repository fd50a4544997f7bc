/*
 * Returns null as the key for every chat summary given.
 */
package app.hop.android.ui.screens

object ItemsNoKey : Function1<app.hop.android.model.ChatSummary, Any?> {
  override fun invoke(it: app.hop.android.model.ChatSummary): Any? {
    return null
  }
}
