/*
 * Maps a list index to the key function's result for the contact at that index.
 */
package app.hop.android.ui.screens

class ItemsKeyAt2(private val key: Function1<@ParameterName("it") app.hop.android.model.ContactUi, Any>, private val items: kotlin.collections.List<app.hop.android.model.ContactUi>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key.invoke(items.get(index))
  }
}
