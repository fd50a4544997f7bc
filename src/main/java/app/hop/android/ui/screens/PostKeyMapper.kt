/*
 * Adapts a per-post key function to list indexes; the index must lie within items.
 */
package app.hop.android.ui.screens

import app.hop.android.partner.SponsoredPostUi

private class PostKeyMapper(
    private val key: (SponsoredPostUi) -> Any,
    private val items: List<SponsoredPostUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
