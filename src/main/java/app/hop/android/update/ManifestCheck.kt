/*
 * Closed set of manifest check outcomes: only Valid carries a SignedManifest; Malformed carries a
 * reason string; the seven other cases carry no data.
 */
package app.hop.android.update

sealed interface ManifestCheck {
    data class Valid(
        val manifest: SignedManifest,
    ) : ManifestCheck

    data class Malformed(
        val reason: String,
    ) : ManifestCheck

    data object TooLarge : ManifestCheck

    data object BadSignature : ManifestCheck

    data object UnknownKey : ManifestCheck

    data object Expired : ManifestCheck

    data object Rollback : ManifestCheck

    data object WrongApp : ManifestCheck

    data object BadUrl : ManifestCheck
}
