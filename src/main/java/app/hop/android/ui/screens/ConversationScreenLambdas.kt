/*
 * Provides one shared lambda that draws a medium-size partner chip with a translated label.
 */
package app.hop.android.ui.screens

import androidx.compose.runtime.Composable

import app.hop.android.i18n.tr
import app.hop.android.ui.components.ChipSize
import app.hop.android.ui.components.PartnerChip

internal val verifiedPartnerChip: @Composable () -> Unit = { PartnerChip(tr("Zweryfikowany partner"), ChipSize.M) }
