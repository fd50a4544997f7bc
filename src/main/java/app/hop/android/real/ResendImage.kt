package app.hop.android.real

/**
 * Zapisany w bazie obraz wiadomości [id].
 */
suspend fun RealController.resendImage(id: String): ByteArray? = db.app().image(id)
