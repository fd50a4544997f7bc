package app.hop.android.voice

// Odovzdá výsledok prepnutia reproduktora callbacku.
private class SetSpeakerResult(private val onResult: (Boolean) -> Unit, private val ok: Boolean) {
  /**
   * The callback itself does not suspend. It runs in whatever context invokes this.
   */
  suspend operator fun invoke() = onResult(ok)
}
