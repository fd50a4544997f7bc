package app.hop.android.ui.screens

internal class ItemTypeLookup(private val items: List<ChatRow>) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    // List indexing throws for an out-of-range i, as the key lookup does.
    items[i]
    // All rows share the default content type.
    return null
  }
}
