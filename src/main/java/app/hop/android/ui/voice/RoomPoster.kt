/*
 * Builds a room poster: a title, a subtitle, a QR code of the room link and translated joining
 * instructions. It can be sent to the system print dialog as a one-page PDF, or shared as plain
 * text. For printing, onLayout stores the chosen PrintAttributes and reports one page; onWrite
 * then builds a PrintedPdfDocument from them, calls draw on the page canvas and writes the PDF to
 * the destination. draw stacks text blocks top to bottom through a shared Ref.FloatRef cursor that
 * drawText moves down after each block, so the call order in draw is the vertical order on the
 * page.
 */
package app.hop.android.ui.voice

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import app.hop.android.i18n.tr

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

/**
 * Room poster: a one-page PDF (PrintManager + PrintedPdfDocument, drawn via android.graphics)
 * with the room's QR code, or a plain-text share of the room link.
 */
object RoomPoster {

    class Content(
        val title: String,
        val subtitle: String,
        val link: String,
        val host: String,
        val hostId: String,
        val password: Boolean,
    )

    /**
     * Encodes the payload with a one-module margin and medium error correction, then copies the
     * bit matrix into an ARGB bitmap, with set modules navy and the rest white; the bitmap takes
     * the returned matrix's dimensions rather than the size argument.
     */
    fun qrBitmap(payload: String, size: Int): Bitmap {
        val bits = QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
        )
        val bmp = Bitmap.createBitmap(bits.width, bits.height, Bitmap.Config.ARGB_8888)
        val navy = Color.rgb(14, 26, 51)
        /**
         * One setPixel call per pixel, so the 512-pixel code drawn by draw costs 262,144 calls.
         */
        for (y in 0 until bits.height) {
            for (x in 0 until bits.width) {
                bmp.setPixel(x, y, if (bits.get(x, y)) navy else Color.WHITE)
            }
        }
        return bmp
    }

    /**
     * Wraps the text centred in the page width minus both margins, draws it at (margin, y), then
     * moves y down by the layout height plus a gap of 40% of the font size (12 units for size 30).
     */
    private fun drawText(
        canvas: Canvas,
        text: String,
        size: Float,
        bold: Boolean,
        width: Float,
        margin: Float,
        y: Ref.FloatRef,
        color: Int = Color.rgb(14, 26, 51),
    ) {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val lay = StaticLayout.Builder.obtain(text, 0, text.length, paint, (width - margin * 2).toInt())
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .build()
        // save and restore keep the translate from shifting anything drawn later.
        canvas.save()
        canvas.translate(margin, y.element)
        lay.draw(canvas)
        canvas.restore()
        y.element += lay.height + size * 0.4f
    }

    /** Draw the poster onto one page canvas. */
    fun draw(canvas: Canvas, w: Float, h: Float, c: Content) {
        canvas.drawColor(Color.WHITE)
        val navy = Color.rgb(14, 26, 51)
        val grey = Color.rgb(86, 98, 124)
        // On a 595-point-wide A4 page this gives a margin of 47.6 points, which is also where the
        // first line starts.
        val margin = w * 0.08f
        val y = Ref.FloatRef().apply { element = margin }
        drawText(canvas, c.title, w * 0.055f, true, w, margin, y)
        drawText(canvas, c.subtitle, w * 0.032f, false, w, margin, y, grey)
        // QR code centred horizontally below the subtitle
        val qr = kotlin.math.min(w * 0.57f, h * 0.45f)
        val boxX = (w - qr) / 2
        val boxY = y.element + 8f
        // The 512-pixel bitmap is scaled into the box; with filtering off, module edges stay hard
        // instead of being blurred.
        canvas.drawBitmap(qrBitmap(c.link, 512), null, RectF(boxX, boxY, boxX + qr, boxY + qr), Paint().apply { isFilterBitmap = false })
        // Moves the cursor past the 8-unit gap above the code, the code itself and 16 units below
        // it.
        y.element += qr + 24f
        drawText(canvas, tr("Zeskanuj aparatem telefonu"), w * 0.034f, true, w, margin, y)
        drawText(canvas, tr("albo: HOP → W pobliżu → Pokoje głosowe"), w * 0.028f, false, w, margin, y)
        drawText(canvas, tr("Działa bez internetu. Weź słuchawki."), w * 0.028f, false, w, margin, y)
        if (c.password) {
            drawText(canvas, tr("Hasło poda organizator."), w * 0.028f, true, w, margin, y)
        }
        drawText(canvas, tr("Gospodarz: {0}", c.host), w * 0.026f, false, w, margin, y)
        drawText(canvas, tr("ID gospodarza {0}", c.hostId), w * 0.026f, false, w, margin, y)
    }

    /** Render a one-page PDF and open the system print dialog. */
    fun print(context: Context, c: Content) {
        // Without a print service, nothing happens.
        val pm = context.getSystemService(PrintManager::class.java) ?: return
        val adapter = object : PrintDocumentAdapter() {
            private var attrs: PrintAttributes? = null

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                // Keeps the latest attributes so onWrite lays out for the media the user picked;
                // passing true to onLayoutFinished marks the layout as changed.
                attrs = newAttributes
                if (cancellationSignal?.isCanceled == true) {
                    callback.onLayoutCancelled()
                    return
                }
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder("hop-room.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1)
                        .build(),
                    true,
                )
            }

            override fun onWrite(
                pages: Array<out PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback,
            ) {
                // Falls back to A4 if no layout attributes were stored.
                val doc = PrintedPdfDocument(
                    context,
                    attrs ?: PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .build(),
                )
                // Any exception is reported through onWriteFailed, and finally closes the document
                // whether or not the write succeeded.
                try {
                    val page = doc.startPage(0)
                    draw(page.canvas, page.info.pageWidth.toFloat(), page.info.pageHeight.toFloat(), c)
                    doc.finishPage(page)
                    FileOutputStream(destination.fileDescriptor).use { doc.writeTo(it) }
                    // Reports every page written, since the document always has a single page.
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback.onWriteFailed(e.message)
                } finally {
                    doc.close()
                }
            }
        }
        // Exceptions from starting the print job are swallowed.
        runCatching { pm.print(tr("Kod pokoju"), adapter, null) }
    }

    /**
     * Shares the title and link as two lines through a chooser; NEW_TASK allows starting from a
     * non-activity context, and failures are swallowed.
     */
    fun share(context: Context, c: Content) {
        val text = "${c.title}\n${c.link}"
        val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        runCatching {
            context.startActivity(Intent.createChooser(i, tr("Drukuj / udostępnij")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
