/*
 * Provides one shared item-scoped lambda that adds a 4.dp vertical spacer as an item in a lazy
 * list.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val nearbySpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
