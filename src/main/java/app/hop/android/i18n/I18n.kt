package app.hop.android.i18n

import android.content.res.AssetManager
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Runtime interface localisation, independent of the system locale.
 *
 * One catalogue per language (`<lang>.json` in the assets, keys are the Polish string) is
 * resolved at the string boundary: a key absent from the active catalogue falls back to the
 * English catalogue and then to the Polish key itself.
 *
 * The English catalogue is kept as the fallback; the active catalogue is loaded when the
 * language is applied. Polish ships no catalogue because a missing key already resolves to Polish.
 */
object I18n {

    /** Languages with a catalogue, ISO 639-1, in selector order. Polish is the source language. */
    val SUPPORTED = listOf("pl", "en", "de", "fr", "es", "it", "pt", "uk")

    /** Native names, shown in the language selector. */
    val NAMES = linkedMapOf(
        "pl" to "Polski", "en" to "English", "de" to "Deutsch", "fr" to "Français",
        "es" to "Español", "it" to "Italiano", "pt" to "Português", "uk" to "Українська",
    )

    /**
     * Compose state, so compositions that read it recompose after apply(). Only apply() writes it.
     */
    var lang by mutableStateOf("pl")
        private set

    /**
     * Volatile so that lookups on another thread see the map apply() swapped in. The map is
     * replaced whole, never edited in place.
     */
    @Volatile private var table: Map<String, String> = emptyMap()
    @Volatile private var english: Map<String, String> = emptyMap()
    private var assets: AssetManager? = null

    /** One-time setup: cache the English catalogue as a fallback for every language, then apply [choice]. */
    fun init(assets: AssetManager, choice: String) {
        // This must be set before load() runs. If apply() is called before init(), load() fails on
        // the null and yields an empty map.
        this.assets = assets
        english = load("en")
        apply(choice)
    }

    fun apply(choice: String) {
        // Anything not in SUPPORTED, including "system", goes to the device locale.
        val next = resolve(choice)
        // Polish is the source language: its "translation" is the key itself, so no table is
        // loaded — resolution then falls straight through to the key.
        table = when (next) {
            "pl" -> emptyMap()
            "en" -> english
            else -> load(next)
        }
        lang = next
    }

    /**
     * Maps a selector value to a concrete supported language. `"system"` follows the device
     * locale, falling back to English when it is not one we ship.
     */
    fun resolve(choice: String): String =
        if (choice in SUPPORTED) choice else system()

    fun system(): String {
        val list = LocaleList.getDefault()
        for (i in 0 until list.size()) {
            val code = list[i].language
            // Russian and Belarusian locales are never matched to a catalogue.
            val base = when (code) {
                "ru", "be" -> ""
                else -> code
            }
            if (base in SUPPORTED) return base
        }
        return "en"
    }

    /**
     * A missing asset, bad JSON or a non-string value yields an empty map. Lookups then fall back
     * to English and then to the key.
     */
    private fun load(lang: String): Map<String, String> = runCatching {
        val text = assets!!.open("$lang.json").bufferedReader().use { it.readText() }
        val obj = JSONObject(text)
        val out = LinkedHashMap<String, String>()
        for (k in obj.keys()) out[k] = obj.getString(k)
        out
    }.getOrDefault(emptyMap())

    /** Loads the catalogue for [l] once and returns a lookup function over it. */
    fun lookupIn(l: String): (String) -> String {
        if (l !in SUPPORTED || l == "pl") return { src -> src }
        // Non-English catalogues are read from assets on every call, so keep the returned
        // function.
        val map = if (l == "en") english else load(l)
        // Captures the English map held at this moment.
        val fallback = english
        return { src -> map[src] ?: fallback[src] ?: src }
    }

    internal fun lookup(src: String): String {
        // Required, not just a shortcut. Polish has an empty table, so without this check it would
        // fall back to English.
        if (lang == "pl") return src
        return table[src] ?: english[src] ?: src
    }

    /**
     * Plural form index for [n] under [l]: 0 for one, 1 for few/other, 2 for many.
     */
    internal fun pluralIndex(l: String, n: Int): Int = when (l) {
        "pl" -> when {
            n == 1 -> 0
            // n=22 → 1; n=12 → 2; n=0 → 2; n=21 → 2, because only exactly 1 takes form 0.
            n % 10 in 2..4 && (n % 100) !in 12..14 -> 1
            else -> 2
        }
        "uk" -> when {
            // n=21 → 0; n=11 → 2; n=23 → 1; n=13 → 2.
            n % 10 == 1 && n % 100 != 11 -> 0
            n % 10 in 2..4 && (n % 100) !in 12..14 -> 1
            else -> 2
        }
        "fr", "pt" -> if (n == 0 || n == 1) 0 else 1
        else -> if (n == 1) 0 else 1
    }
}
