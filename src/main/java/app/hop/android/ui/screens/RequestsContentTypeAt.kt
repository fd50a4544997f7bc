/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package app.hop.android.ui.screens

internal class RequestsContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
