/*
 * Shared lambda that draws a translated title in the titleS style and inkPrimary colour.
 */
package app.hop.android.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop

internal val blockedTitle: @Composable () -> Unit = { Text(tr("Zablokowani"), style = Hop.t.titleS, color = Hop.c.inkPrimary) }
