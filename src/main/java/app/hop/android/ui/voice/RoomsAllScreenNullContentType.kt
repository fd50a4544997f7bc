/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package app.hop.android.ui.voice

internal object RoomsAllScreenNullContentType : Function1<Any?, Any?> {
  override operator fun invoke(item: Any?): Any? {
   return null
  }
}
