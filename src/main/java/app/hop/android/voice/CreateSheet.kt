package app.hop.android.voice

import app.hop.android.i18n.tr

/**
 * Czysta logika arkusza zakładania pokoju. Domyślna nazwa =
 * "Pokój {Imię}" (pierwsze słowo nazwy wyświetlanej), fallback "Mój pokój" gdy
 * imię puste albo "·". PL: imię w dopełniaczu — "Pokój Arka/Karola".
 */
object CreateSheet {

    fun defaultName(displayName: String?, lang: String): String {
        // This takes the first non-blank word split on space or tab, capped at 20 characters.
        val name = displayName?.trim()?.split(' ', '\t')?.firstOrNull { it.isNotBlank() }?.take(20)
        if (name.isNullOrEmpty() || name == "\u00B7") {
            return tr("Mój pokój")
        }
        // The whole title is capped at 40 characters after translation and inflection.
        return tr("Pokój {0}", if (lang == "pl") polishGenitive(name) else name).take(40)
    }

    /** Prosta odmiana typowych polskich nazwisk/imion do 'Pokój {X}' (mianownik → dopełniacz). */
    fun polishGenitive(name: String): String {
        // Names with digits or symbols other than a hyphen stay uninflected.
        if (name.length < 2 || name.any { !it.isLetter() && it != '-' }) return name
        val l = name.lowercase()
        // This is the third-to-last letter, before an -ia/-ja ending; it is null for two-letter
        // names.
        val penult = l.getOrNull(l.length - 3)
        // Order matters: specific endings (-iek, -ia, -ja, -ka) must come before the general -a
        // and -ek rules.
        return when {
            l.endsWith("iek") -> name // -iek bez zmian
            // Zosia becomes Zosi (s before -ia); Maria becomes Marii.
            l.endsWith("ia") -> if (penult != null && penult in "szcn") name.dropLast(1) else name.dropLast(1) + "i"
            // Kaja becomes Kai (vowel before -ja); Anja becomes Anji.
            l.endsWith("ja") -> if (penult != null && penult in "ąęeaioóuy") name.dropLast(2) + "i" else name.dropLast(1) + "i"
            l.endsWith("ka") || l.endsWith("ga") -> name.dropLast(1) + "i"
            l.endsWith("la") -> name.dropLast(1) + "i" // Karola → Karoli
            l.endsWith("a") -> name.dropLast(1) + "y"
            l.endsWith("ek") && name.length > 3 -> name.dropLast(2) + "ka" // Arek → Arka
            l.endsWith("eł") && name.length > 3 -> name.dropLast(2) + "ła" // Paweł → Pawła
            l.last() in "bcćdfghjklłmnńprsśtwzźż" -> name + "a" // Piotr → Piotra
            else -> name // pozostałe końcówki bez zmian
        }
    }

    /** Na Wi-Fi → SHARED, inaczej HOTSPOT. */
    fun autoLink(onWifi: Boolean): LinkChoice =
        if (onWifi) LinkChoice.SHARED else LinkChoice.HOTSPOT

    /** AUTO rozwiązane; SHARED bez Wi-Fi → spadek do Hotspotu. */
    fun effectiveLink(choice: LinkChoice, onWifi: Boolean): LinkChoice = when (choice) {
        LinkChoice.AUTO -> autoLink(onWifi)
        // SHARED falls back to HOTSPOT off Wi-Fi, while an explicit HOTSPOT stays unchanged.
        LinkChoice.SHARED -> if (onWifi) LinkChoice.SHARED else LinkChoice.HOTSPOT
        else -> choice
    }

    /** Draft do utworzenia pokoju z linkiem rozwiązanym wg bieżącego stanu Wi-Fi. */
    fun forCreate(d: RoomDraft, onWifi: Boolean): RoomDraft =
        d.copy(link = effectiveLink(d.link, onWifi))
}
