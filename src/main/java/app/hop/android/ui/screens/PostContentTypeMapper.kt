/*
 * Adapts a per-post content-type function to list indexes by looking up items[index]; an
 * out-of-range index throws.
 */
package app.hop.android.ui.screens

import app.hop.android.partner.SponsoredPostUi

private class PostContentTypeMapper(
    private val contentType: (SponsoredPostUi) -> Any?,
    private val items: List<SponsoredPostUi>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
