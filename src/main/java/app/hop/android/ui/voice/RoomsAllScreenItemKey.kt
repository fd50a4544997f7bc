/*
 * Turns a per-item key lambda into an index-based lookup over items.
 */
package app.hop.android.ui.voice

private class RoomsAllScreenItemKey<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
