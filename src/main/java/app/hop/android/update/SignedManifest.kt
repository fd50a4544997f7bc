package app.hop.android.update

/** The signed manifest's payload. */
data class SignedManifest(
    val app: String,
    val serial: Long,
    val issuedSec: Long,
    val expiresSec: Long,
    val latest: WebsiteRelease,
    val minSupportedCode: Int,
    val page: String,
)
