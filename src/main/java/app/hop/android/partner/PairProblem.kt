package app.hop.android.partner

import app.hop.android.i18n.tr

/** Problemy parowania: komunikat dla usera i czy potrzebny nowy kod. */
enum class PairProblem {
    /**
     * needsNewCode is true only for EXPIRED, USED and ATTEMPTS. WRONG keeps the same code so the
     * user can correct it, and network or server problems allow a retry.
     */
    EXPIRED,        // wygasł — podaj nowy
    USED,           // już użyty — podaj nowy
    WRONG,          // nie istnieje — popraw kod
    ATTEMPTS,       // za dużo prób dla tego kodu — podaj nowy
    OFFLINE,
    SUSPENDED,
    CLOCK,
    SERVER,         // serwer nie odpowiada / nieznany błąd
    REMOVED,        // urządzenie odłączone od konta partnera
    /**
     * The semicolon ends the entries so the enum can declare members below.
     */
    ;

    /** Treść komunikatu, przepuszczona przez [tr]. */
    val message: String
        get() = when (this) {
            EXPIRED -> tr("Kod wygasł. Kody działają 10 minut — wygeneruj nowy w panelu (Urządzenia → Dodaj urządzenie).")
            USED -> tr("Ten kod został już użyty. Każdy kod działa tylko raz — wygeneruj nowy.")
            WRONG -> tr("Nie ma takiego kodu. Sprawdź znaki i spróbuj ponownie.")
            ATTEMPTS -> tr("Za dużo prób z tym kodem. Wygeneruj nowy w panelu.")
            OFFLINE -> tr("Brak internetu. Parowanie wymaga połączenia (Wi‑Fi lub dane komórkowe).")
            SUSPENDED -> tr("Konto partnera jest zawieszone. Napisz do kontakt@support.example.")
            CLOCK -> tr("Zegar telefonu jest przestawiony. Włącz automatyczną datę i godzinę i spróbuj ponownie.")
            SERVER -> tr("Serwer partnerów nie odpowiada. Spróbuj za chwilę.")
            REMOVED -> tr("To urządzenie odłączono od konta partnera.")
        }

    /** Czy po tym błędzie potrzebny jest nowy kod. */
    val needsNewCode: Boolean get() = this == EXPIRED || this == USED || this == ATTEMPTS
}
