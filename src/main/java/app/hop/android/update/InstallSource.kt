package app.hop.android.update

/** Where this copy of the app was installed from. */
object InstallSource {
    /**
     * The match is exact, so a null or any other installer name never counts as Play.
     */
    const val PLAY_STORE: String = "com.android.vending"

    /** Whether the installer package is the Play Store. */
    fun fromPlay(installer: String?): Boolean = installer == PLAY_STORE

    /**
     * Classify from the installer package: Play installs update through [UpdateChannel.PLAY],
     * partner apps get [UpdateChannel.NONE], everything else [UpdateChannel.WEBSITE].
     */
    fun channel(
        installer: String?,
        partnerApp: Boolean,
    ): UpdateChannel =
        when {
            // Play is checked first, so a partner app installed from Play still gets PLAY.
            fromPlay(installer) -> UpdateChannel.PLAY
            partnerApp -> UpdateChannel.NONE
            else -> UpdateChannel.WEBSITE
        }
}
