/*
 * Wraps QrCode so that the code string passed in fills all available space.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val myCodeQr: @Composable (String) -> Unit = { code -> QrCode(code, Modifier.fillMaxSize()) }
