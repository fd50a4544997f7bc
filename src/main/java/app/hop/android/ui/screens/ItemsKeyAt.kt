/*
 * Maps a list index to the key function's result for the chat at that index.
 */
package app.hop.android.ui.screens

class ItemsKeyAt(private val key: Function1<@ParameterName("it") app.hop.android.model.ChatSummary, Any>, private val items: kotlin.collections.List<app.hop.android.model.ChatSummary>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key.invoke(items.get(index))
  }
}
