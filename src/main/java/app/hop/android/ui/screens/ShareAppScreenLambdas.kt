/*
 * Shared column-scoped lambda that shows Website with the argument false.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val shareAppWebsite: @Composable ColumnScope.() -> Unit = { Website(false) }
