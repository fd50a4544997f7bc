/*
 * Pairs a possibly null decoded logo with whether its loading has finished.
 */
package app.hop.android.ui.components

import androidx.compose.ui.graphics.ImageBitmap

class PartnerLogoLoad(val image: ImageBitmap?, val done: Boolean)
