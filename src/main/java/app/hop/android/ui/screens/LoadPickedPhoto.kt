/*
 * Compresses a picked image off the main thread and publishes either the bytes or a translated
 * error into the caller's two states.
 */
package app.hop.android.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.hop.android.i18n.tr
import app.hop.android.ui.media.ImageCompress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedPhoto(
    context: Context,
    uri: Uri,
    photoError: MutableState<String?>,
    photo: MutableState<ByteArray?>,
) {
    val prepared = withContext(Dispatchers.Default) { ImageCompress.fromUri(context, uri) }
    // On failure the earlier photo value stays unchanged, and on success the error is cleared so a
    // stale message disappears.
    if (prepared == null) {
        photoError.value = tr("Nie udało się przygotować zdjęcia.")
    } else {
        photo.value = prepared
        photoError.value = null
    }
}
