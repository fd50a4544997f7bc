package app.hop.android.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import app.hop.core.protocol.ChatContent
import java.io.ByteArrayOutputStream

/**
 * Turns a picked photo into WebP bytes small enough for one chat message
 * ([ChatContent.MAX_IMAGE]): smaller sides and lower quality are tried until it fits.
 */
object ImageCompress {
    private val SIDES = intArrayOf(960, 720, 540, 400, 300, 200)
    private val QUALITIES = intArrayOf(70, 50, 35)

    /** Null when the photo can't be read or doesn't fit even at the smallest size. */
    fun fromUri(context: Context, uri: Uri): ByteArray? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Decode at no less than twice the largest side tried.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIDES[0] * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val src = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return null
        fromBitmap(src)
    }.getOrNull()

    fun fromBitmap(src: Bitmap): ByteArray? {
        @Suppress("DEPRECATION")
        val format = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        for (side in SIDES) {
            val scale = minOf(1f, side.toFloat() / maxOf(src.width, src.height))
            val bmp = if (scale < 1f) {
                Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
            } else src
            for (q in QUALITIES) {
                val out = ByteArrayOutputStream()
                bmp.compress(format, q, out)
                if (out.size() in 1..ChatContent.MAX_IMAGE) return out.toByteArray()
            }
        }
        return null
    }
}
