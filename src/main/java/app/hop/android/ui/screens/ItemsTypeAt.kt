/*
 * Maps a list index to the content type computed for the chat summary stored at that index.
 */
package app.hop.android.ui.screens

class ItemsTypeAt(private val contentType: Function1<@ParameterName("it") app.hop.android.model.ChatSummary, Any?>, private val items: kotlin.collections.List<app.hop.android.model.ChatSummary>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items.get(index))
  }
}
