/*
 * Checks the JSON catalogues shipped in assets/ and the order in which I18n looks a key up. One
 * test scans every catalogue apart from Polish for non-string values, placeholders that differ
 * from their key's, and the wrong number of plural forms. The others load a small catalogue set or
 * the real assets and check fallback, placeholder filling and plural choice. I18n's language is
 * global, so each test ends by setting it back to Polish.
 */
package app.hop.android.i18n

import android.app.Application
import android.content.res.ApkAssets
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The catalogues in assets/ and how I18n resolves a key through them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class I18nTest {
    private val assets: AssetManager get() = ApplicationProvider.getApplicationContext<Application>().assets

    /**
     * Puts the global language back to Polish, so one test's choice does not leak into the next.
     */
    @After
    fun polish() = I18n.apply("pl")

    /** Every shipped catalogue is a flat object of strings whose values keep their key's placeholders and plural forms. */
    @Test
    fun everyCatalogueParsesAndKeepsItsKeysPlaceholders() {
        // Matches positional marks such as {0} and the format marks %d and %s.
        val mark = Regex("""\{\d+\}|%[ds]""")
        // Doubled braces are stripped first, so "{{0}}" leaves a bare 0 with no mark. The marks
        // are sorted, so a translation may reorder them: "{1} z {0}" and "{0} of {1}" both give
        // [{0}, {1}].
        fun marks(s: String) = mark.findAll(s.replace("{{", "").replace("}}", "")).map { it.value }.sorted().toList()
        val faults = ArrayList<String>()
        // Polish is skipped: the keys are themselves the Polish texts, so only the other
        // languages' files are opened.
        for (l in I18n.SUPPORTED - "pl") {
            val obj = JSONObject(assets.open("$l.json").bufferedReader().use { it.readText() })
            // More than 1000 entries rules out an empty or truncated file that would pass the
            // checks below trivially.
            assertTrue("$l.json has ${obj.length()} entries", obj.length() > 1000)
            for (k in obj.keys()) {
                val v = obj.get(k)
                when {
                    v !is String -> faults += "$l: not a string: $k"
                    marks(v) != marks(k) -> faults += "$l: $k -> $v"
                    '|' in k && v.split('|').size != (if (l == "uk") 3 else 2) -> faults += "$l: plural forms: $k -> $v"
                }
            }
        }
        // Faults are collected across all files and reported together, rather than stopping at the
        // first.
        assertEquals(emptyList<String>(), faults)
    }

    @Test
    fun aKeyMissingFromTheCatalogueFallsBackToEnglishThenToThePolishKey() {
        // German is active. "Ty" is in de, "Czaty" only in en, and "W pobliżu" in neither, so the
        // key itself comes back.
        I18n.init(apk("en" to """{"Czaty":"Chats","Ty":"You"}""", "de" to """{"Ty":"Du"}"""), "de")
        assertEquals("Du", tr("Ty"))
        assertEquals("Chats", tr("Czaty"))
        assertEquals("W pobliżu", tr("W pobliżu"))
        // Placeholders are filled after the lookup, in the fallback too.
        assertEquals("wersja 2", tr("wersja {0}", 2))
    }

    @Test
    fun aPluralPicksTheFormFor1And2And5InPolishAndUkrainian() {
        I18n.init(assets, "pl")
        val forms = "telefon|telefony|telefonów"
        // 1, 2 and 5 take the first, second and third forms.
        assertEquals(listOf("telefon", "telefony", "telefonów"), listOf(1, 2, 5).map { trp(it, forms) })
        // Switches language without init, reusing the assets loaded just before.
        I18n.apply("uk")
        assertEquals(listOf("телефон", "телефони", "телефонів"), listOf(1, 2, 5).map { trp(it, forms) })
    }

    /** An AssetManager over an APK holding only the given catalogues. */
    private fun apk(vararg catalogues: Pair<String, String>): AssetManager {
        val file = File.createTempFile("i18n", ".apk").apply { deleteOnExit() }
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((lang, json) in catalogues) {
                zip.putNextEntry(ZipEntry("assets/$lang.json"))
                zip.write(json.toByteArray())
                zip.closeEntry()
            }
        }
        // Entries sit under assets/, so the built AssetManager opens them as "de.json" and the
        // like.
        return AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(file.path)).build()
    }
}
