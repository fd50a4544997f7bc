/*
 * Turns a row index into a list key by calling key with the index and that row.
 */
package app.hop.android.ui.screens

internal class ItemKeyLookup(private val key: (Int, Any) -> Any, private val items: List<ChatRow>) : (Int) -> Any {
  override fun invoke(i: Int): Any = this.key.invoke(i, this.items.get(i))
}
