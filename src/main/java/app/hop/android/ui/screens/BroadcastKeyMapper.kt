/*
 * Adapts a per-item key function to list indexes; the index must lie within items.
 */
package app.hop.android.ui.screens

import app.hop.android.model.BroadcastItem

private class BroadcastKeyMapper(
    private val key: (BroadcastItem) -> Any,
    private val items: List<BroadcastItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
