package app.hop.android.update

/**
 * Stan aktualizacji — czysty, bez Androida. Utrwalany przez [UpdateStore], żeby baner
 * i powiadomienie przeżyły zabicie procesu.
 */
data class UpdateMemory(
    /** „Czy automatycznie szukamy aktualizacji” — świadoma decyzja użytkownika; domyślnie tak. */
    val automatic: Boolean = true,
    /** Czas ostatniego sprawdzenia (epoch ms) — podstawa odstępu [UpdatePolicy.DAY_MS]. */
    val lastCheckMs: Long = 0,
    /** Najwyższy kod wersji, o którym już powiadomiono (0 = żaden). */
    val notifiedCode: Int = 0,
    /** Kod wersji odrzuconej przez użytkownika — baner wraca dopiero dla wyższej (lub wymaganej). */
    val dismissedCode: Int = 0,
    /** Próg manifestu (numer seryjny i kod wersji). */
    val floor: ManifestFloor = ManifestFloor(),
    /** Ostatnie znane wydanie ze strony (null = brak). */
    val website: WebsiteRelease? = null,
    /** Adres strony pobrania z manifestu. Null = nie wiemy, dokąd wskazać. */
    val websitePage: String? = null,
    /** Najniższa wersja ze strony, jaką jeszcze wolno uruchomić. 0 = brak progu. */
    val websiteMinSupported: Int = 0,
    /** Rodzaj flow aktualizacji Play: [FLOW_NONE], [FLOW_FLEXIBLE] albo [FLOW_IMMEDIATE]. */
    val playFlow: Int = FLOW_NONE,
) {
    /**
     * These values are stored as plain ints under the playFlow key, so an existing constant must
     * keep its number. A missing key loads as FLOW_NONE.
     */
    companion object {
        /** Brak zapisanego flow. */
        const val FLOW_NONE = 0
        /** Elastyczna aktualizacja Play. */
        const val FLOW_FLEXIBLE = 1
        /** Natychmiastowa aktualizacja Play. */
        const val FLOW_IMMEDIATE = 2
    }
}
