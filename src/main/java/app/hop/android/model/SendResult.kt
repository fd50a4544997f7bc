package app.hop.android.model

import app.hop.core.crypto.SendFailure

/**
 * What a send did. `Empty` / `NotReady` / `UnknownRecipient` are hard stops with a clear cause;
 * `TooLarge` and `InvalidRecipientKey` map the engine's [SendFailure].
 */
enum class SendResult { Sent, Empty, NotReady, UnknownRecipient, TooLarge, InvalidRecipientKey;
  /**
   * `of` only ever returns InvalidRecipientKey or TooLarge, so Sent, Empty, NotReady and
   * UnknownRecipient never come from an engine failure.
   */
  companion object {
    /**
     * Map the engine's [SendFailure] to a result.
     *
     * An exhaustive `when` — adding a variant there is a compile error here, not a
     * silently-mislabelled bubble.
     *
     * @param f The failure the engine returned.
     * @return The matching result.
     */
    fun of(f: SendFailure): SendResult = when (f) {
      SendFailure.INVALID_RECIPIENT_KEY -> SendResult.InvalidRecipientKey
      SendFailure.TOO_LARGE -> SendResult.TooLarge
    }
  } }
