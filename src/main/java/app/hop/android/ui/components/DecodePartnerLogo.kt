package app.hop.android.ui.components

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decode a partner logo from the blob [load] returns for [h]. Returns null when there is no
 *  blob, when it cannot be decoded, or when loading fails. */
internal suspend fun decodePartnerLogo(load: suspend (String) -> ByteArray?, h: String): ImageBitmap? =
    runCatching {
        // decodeByteArray returns null for bytes it cannot decode, so that case throws nothing.
        load(h)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }.getOrNull()
