/*
 * Holds one immutable snapshot of update state for the UI: the channel and installed version, an
 * offered build and its stage, download progress, check status and the automatic-check preference.
 * Every field has a default, so UpdateUi() means nothing is known yet.
 */
package app.hop.android.update

/** Update state for the UI. */
data class UpdateUi(
    val channel: UpdateChannel = UpdateChannel.NONE,
    val versionName: String = "",
    val versionCode: Int = 0,
    val stage: Stage = Stage.NONE,
    val availableCode: Int = 0,
    val availableName: String? = null,
    /** Download progress; null while unknown. */
    val progress: Float? = null,
    val immediateOnly: Boolean = false,
    val website: WebsiteRelease? = null,
    val page: String? = null,
    val required: Boolean = false,
    val bannerVisible: Boolean = false,
    val downloadFailed: Boolean = false,
    val checking: Boolean = false,
    val result: CheckResult? = null,
    /** Automatic-check preference (default on). */
    val automatic: Boolean = true,
    val lastCheckMs: Long = 0L,
) {
    enum class Stage { NONE, AVAILABLE, DOWNLOADING, READY }
}
