/*
 * Turns a per-item content-type lambda into an index-based lookup through items[index].
 */
package app.hop.android.ui.voice

private class RoomsAllScreenItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
