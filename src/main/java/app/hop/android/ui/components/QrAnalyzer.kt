/*
 * Decodes QR codes from each camera frame's first plane, read as luminance, with a reader limited
 * to QR codes and set to try harder. Found text goes to the callback, and undecodable frames are
 * ignored. The reader is reset and the frame closed after every frame.
 */
package app.hop.android.ui.components

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Decodes QR codes from camera frames. */
class QrAnalyzer(private val onText: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
    }

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            // The row stride is the data width because rows may be padded past image.width; the
            // crop keeps only the visible width.
            val source = PlanarYUVLuminanceSource(
                bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false,
            )
            onText(reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text)
        } catch (_: Exception) {
            // No readable QR code in this frame — keep scanning.
        } finally {
            // Resetting clears state kept by decodeWithState, so each frame decodes fresh.
            reader.reset()
            // The frame must be closed so the analysis pipeline can deliver the next one.
            image.close()
        }
    }
}
