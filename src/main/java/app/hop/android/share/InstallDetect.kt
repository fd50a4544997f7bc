package app.hop.android.share

/** Rozpoznanie, jak dziś wygląda HOP zainstalowane na telefonie. */
object InstallDetect {

    /**
     * Bez niepustej ścieżki do czytelnego pliku bazowego → UNAVAILABLE;
     * z dodatkowymi splitami → SPLIT_APKS; inaczej SINGLE_APK.
     */
    fun classify(
        sourceDir: String?,
        splitSourceDirs: Array<String>?,
        sourceReadable: Boolean,
    ): InstallKind = when {
        // An empty or unreadable base path wins even when splits are listed, giving UNAVAILABLE
        // rather than SPLIT_APKS.
        sourceDir.isNullOrEmpty() || !sourceReadable -> InstallKind.UNAVAILABLE
        splitSourceDirs.isNullOrEmpty() -> InstallKind.SINGLE_APK
        else -> InstallKind.SPLIT_APKS
    }

    /**
     * Tryb udostępniania:
     * - partner → [ShareMode.RECOMMEND];
     * - pełny APK → [ShareMode.APK];
     * - split → [ShareMode.PREPARE], ale tylko gdy [prepareAllowed];
     * - inaczej → [ShareMode.RECOMMEND].
     */
    fun mode(
        kind: InstallKind,
        partnerApp: Boolean,
        prepareAllowed: Boolean = true,
    ): ShareMode = when {
        // partnerApp is checked first, so it overrides any install kind. UNAVAILABLE, and splits
        // without prepareAllowed, fall through to RECOMMEND.
        partnerApp -> ShareMode.RECOMMEND
        kind == InstallKind.SINGLE_APK -> ShareMode.APK
        kind == InstallKind.SPLIT_APKS && prepareAllowed -> ShareMode.PREPARE
        else -> ShareMode.RECOMMEND
    }
}
