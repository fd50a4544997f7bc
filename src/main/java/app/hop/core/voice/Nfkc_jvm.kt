package app.hop.core.voice

import java.text.Normalizer

/**
 * NFKC normalization with the JDK's Unicode tables.
 */
internal fun normalizeNfkc(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFKC)
