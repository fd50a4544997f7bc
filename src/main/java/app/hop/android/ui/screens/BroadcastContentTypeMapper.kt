/*
 * Adapts a per-item content-type function to list indexes by looking up items[index]; an
 * out-of-range index throws.
 */
package app.hop.android.ui.screens

import app.hop.android.model.BroadcastItem

private class BroadcastContentTypeMapper(
    private val contentType: (BroadcastItem) -> Any?,
    private val items: List<BroadcastItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
