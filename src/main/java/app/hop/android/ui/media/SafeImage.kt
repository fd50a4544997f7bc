package app.hop.android.ui.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Safe image rendering: decode bytes off the main thread, with a small
 * in-memory LRU cache so re-compositions don't re-decode.
 *
 * Any decode failure yields [ImageLoad.Failed], so callers can show a
 * placeholder instead of crashing.
 */
object SafeImage {

    // Shared LRU. sizeOf in KB so maxSize is the total KB budget.
    private val cache =
        object : LruCache<String, ImageBitmap>(CACHE_MAX_KB) {
            // ARGB_8888 is 4 bytes per pixel, so a 1000×1000 image costs 3906 KB and two fit the
            // 8192 KB budget.
            override fun sizeOf(key: String, value: ImageBitmap): Int =
                (value.width * value.height * 4) / 1024
        }

    /** Look up an already-decoded image by key without decoding. */
    fun cached(key: String): ImageBitmap? = cache.get(key)

    /**
     * Decode [bytes], downsampled toward the [targetSide] px the image will be
     * drawn at, off the main thread, caching under [key]. Returns
     * [ImageLoad.Failed] on bad/truncated/undecodable bytes instead of throwing.
     *
     * [targetSide] powers `inSampleSize`: large photos are decoded at a reduced
     * size. `inPreferredConfig = ARGB_8888` plus a copy of any HARDWARE-config
     * bitmap keeps the result a software bitmap. Null [key] skips caching.
     */
    suspend fun load(key: String?, bytes: ByteArray, targetSide: Int): ImageLoad {
        // A hit returns before any decode and leaves bytes unread.
        if (key != null) cache.get(key)?.let { return ImageLoad.Ready(it) }
        // Decode + scale off the main thread.
        val bmp = withContext(Dispatchers.Default) {
            // Any Throwable from decode or copy, out-of-memory included, becomes null and so
            // ImageLoad.Failed.
            runCatching {
                // Pass 1: bounds only, to compute the sample size.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds this returns no bitmap and only fills
                // outWidth/outHeight; unreadable bytes leave them at -1, giving sample 1.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                val srcMax = maxOf(opts.outWidth, opts.outHeight)
                // The same Options object is reused, so this flag must be cleared or the second
                // pass yields no bitmap.
                opts.inJustDecodeBounds = false
                // Example: 4000 px source, targetSide 500 gives sample 4, decoding at 1000 px.
                opts.inSampleSize = sampleSize(srcMax, targetSide)
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888
                val full = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?: return@runCatching null
                if (full.config == Bitmap.Config.HARDWARE) {
                    full.copy(Bitmap.Config.ARGB_8888, false)
                } else {
                    full
                }
            }.getOrNull()
        }
        if (bmp == null) return ImageLoad.Failed
        val image = bmp.asImageBitmap()
        if (key != null) cache.put(key, image)
        return ImageLoad.Ready(image)
    }
}

/**
 * Power-of-two `inSampleSize` that keeps the decoded [srcSide] at least twice
 * [targetSide].
 */
private fun sampleSize(srcSide: Int, targetSide: Int): Int {
    var sample = 1
    val want = targetSide * 2
    while (srcSide / (sample * 2) >= want) sample *= 2
    return sample
}

/** Result of a safe load. */
sealed interface ImageLoad {
    data object Loading : ImageLoad
    data object Failed : ImageLoad
    data object None : ImageLoad
    data class Ready(val bitmap: ImageBitmap) : ImageLoad
}

/** Default cache budget: 8 MiB, expressed in KB. */
private const val CACHE_MAX_KB = 8 * 1024

/**
 * Decode an image loaded from a stored id: seeds synchronously from the
 * [SafeImage] cache so a cached image paints on the first frame, and only
 * loads and decodes on a miss. [load] returning null yields [ImageLoad.Failed].
 */
@Composable
fun rememberStoredImage(
    id: String,
    hasImage: Boolean,
    targetSide: Int,
    load: suspend (String) -> ByteArray?,
): State<ImageLoad> {
    // targetSide is part of the key, so one id drawn at two sizes caches two bitmaps.
    val key = "$id@$targetSide"
    val seeded = when {
        !hasImage -> ImageLoad.None
        else -> SafeImage.cached(key)?.let { ImageLoad.Ready(it) } ?: ImageLoad.Loading
    }
    return produceState<ImageLoad>(seeded, id, hasImage, targetSide) {
        // produceState keeps the old value when its keys change, so every outcome assigns value
        // instead of relying on seeded.
        if (!hasImage) {
            value = ImageLoad.None
            return@produceState
        }
        SafeImage.cached(key)?.let {
            value = ImageLoad.Ready(it)
            return@produceState
        }
        val bytes = load(id)
        value =
            if (bytes == null) ImageLoad.Failed else SafeImage.load(key, bytes, targetSide)
    }
}

/**
 * Decode an optional [bytes] image into an [ImageLoad] state, cached under
 * `(id, targetSide)` when [id] is given. Null [bytes] yields [ImageLoad.None]
 * immediately (no decode).
 */
@Composable
fun rememberSafeImage(
    bytes: ByteArray?,
    id: String?,
    targetSide: Int,
): State<ImageLoad> {
    val key = if (id != null) "$id@$targetSide" else null
    // Seed synchronously from the cache when present (see rememberStoredImage).
    val seeded = when {
        bytes == null -> ImageLoad.None
        key != null -> SafeImage.cached(key)?.let { ImageLoad.Ready(it) } ?: ImageLoad.Loading
        else -> ImageLoad.Loading
    }
    // A ByteArray key compares by identity, so a new array with equal content restarts the
    // producer.
    return produceState<ImageLoad>(seeded, bytes, key) {
        value = if (bytes == null) ImageLoad.None else SafeImage.load(key, bytes, targetSide)
    }
}
