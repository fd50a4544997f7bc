/*
 * Single shared holder for a saved scroll position, outside any composition; it starts at 0.
 */
package app.hop.android.ui.screens

internal object YouScroll { var value = 0 }
