package app.hop.android.share

/** What kind of artefact a share hands over. */
enum class ShareMode {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes those values.
     */
    APK,
    PREPARE,
    RECOMMEND,
}
