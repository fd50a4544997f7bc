package app.hop.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// Draws the payload as a QR matrix inside a bordered box with an accessible description.
@Composable
fun QrCode(payload: String, modifier: Modifier, contentDescription: String = tr("Kod QR z Twoją kartą kontaktową")) {
    val c = Hop.c
    // Keyed on payload so encoding reruns only when the text changes, not on every recomposition.
    val matrix: BitMatrix? = remember(payload) {
        // ZXing rejects empty contents, so an empty payload yields no matrix and the box stays
        // blank but keeps its description.
        if (payload.isEmpty()) {
            return@remember null
        }
        // Size 0 returns the matrix at one pixel per module; margin 0 drops the quiet zone, which
        // the white 16.dp padding supplies instead.
        QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        )
    }
    val blackColor = Color(0xFF0E1A33)
    Box(
        modifier.background(Color.White, RoundedCornerShape(Radius.s)).border(c.hairline, c.lineHair, RoundedCornerShape(Radius.s)).padding(16.dp)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        contentAlignment = Alignment.TopStart,
    ) {
        matrix?.let {
            Canvas(Modifier.fillMaxSize()) {
                // Square cells from the shorter side, e.g. 300px over 25 modules gives 12px; spare
                // space on a non-square canvas falls right or below.
                val cell = size.minDimension / it.width
                for (row in 0 until it.height) for (col in 0 until it.width) {
                    // Cells overlap by half a pixel to avoid hairline gaps between modules
                    if (it[col, row]) drawRect(blackColor, topLeft = Offset(col * cell, row * cell), size = Size(cell + 0.5f, cell + 0.5f))
                }
            }
        }
    }
}
