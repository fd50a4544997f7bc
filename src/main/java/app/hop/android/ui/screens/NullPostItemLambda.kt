/*
 * Function object that ignores its argument and always returns null.
 */
package app.hop.android.ui.screens

private object NullPostItemLambda : (Any) -> Nothing? { override fun invoke(o: Any): Nothing? = null }
