package app.hop.android.ui.components

/** Default partner logo source: provides no logo for any hash. */
internal class PartnerLogoFetch : suspend (String) -> ByteArray? {
    /**
     * Returning null means decodePartnerLogo yields no image for any hash.
     */
    override suspend fun invoke(hash: String): ByteArray? = null
}
