package app.hop.android.share

/** Jak dziś wygląda na tym telefonie zainstalowane HOP. */
enum class InstallKind {
    /** Jeden czytelny plik bazowy bez splitów; można go bezpośrednio udostępnić. */
    SINGLE_APK,
    /** Plik bazowy z dodatkowymi splitami. */
    SPLIT_APKS,
    /** Nie da się odczytać pliku bazowego. */
    UNAVAILABLE,
}
