package app.hop.android.partner

/**
 * Pojedyncze pole kodu parowania: "FOXX42HAWK", wielkie litery,
 * grupowane wizualnie na 5 znakach.
 */
object PairCodeInput {
    /** Wpis usera → trzon kodu: wielkie litery, tylko litery i cyfry,
     *  maks. 10 znaków (5+5), BEZ myślnika. */
    fun clean(typed: String): String =
        typed.uppercase().filter { it.isLetterOrDigit() }.take(10)

    /** Do wyświetlenia: grupy po 5 ("FOXX4-2HAWK"). */
    fun grouped(clean: String): String =
        if (clean.length > 5) clean.substring(0, 5) + "-" + clean.substring(5) else clean
}
