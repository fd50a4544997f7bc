/*
 * Maps a list index to the content type computed for the contact stored at that index.
 */
package app.hop.android.ui.screens

class ItemsTypeAt2(private val contentType: Function1<@ParameterName("it") app.hop.android.model.ContactUi, Any?>, private val items: kotlin.collections.List<app.hop.android.model.ContactUi>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items.get(index))
  }
}
