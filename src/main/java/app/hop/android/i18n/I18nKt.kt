@file:JvmName("I18nKt")

package app.hop.android.i18n

/**
 * Translates [src] for the active language. Keys are the Polish source strings; the result
 * substitutes `{0}`, `{1}`, ... with [args], so word order can differ in the target language.
 *
 * Reading [I18n.lang] inside a composition makes the text recompose when the language changes.
 */
fun tr(src: String, vararg args: Any): String = format(I18n.lookup(src), args)

/** Translates a counted string. [forms] are the plural forms joined by `|`. */
fun trp(n: Int, forms: String): String {
    val opts = I18n.lookup(forms).split('|')
    // Clamped to the last form. With only two forms, Polish index 2 uses the second one.
    return opts[minOf(I18n.pluralIndex(I18n.lang, n), opts.lastIndex)]
}

fun format(pattern: String, args: Array<out Any?>): String {
    // Fast path: with no braces, the pattern is returned unchanged.
    if ('{' !in pattern && '}' !in pattern) return pattern
    val sb = StringBuilder(pattern.length + 16)
    var i = 0
    while (i < pattern.length) {
        val c = pattern[i]
        when {
            // "{{" and "}}" each produce one literal brace.
            c == '{' && i + 1 < pattern.length && pattern[i + 1] == '{' -> { sb.append('{'); i += 2 }
            c == '}' && i + 1 < pattern.length && pattern[i + 1] == '}' -> { sb.append('}'); i += 2 }
            c == '{' -> {
                val close = pattern.indexOf('}', i)
                // A "{" without a closing brace or an integer inside is copied literally. An index
                // outside args, e.g. "{2}" with two args, becomes empty.
                val idx = if (close > i) pattern.substring(i + 1, close).toIntOrNull() else null
                if (idx != null) { sb.append(args.getOrNull(idx)?.toString() ?: ""); i = close + 1 }
                else { sb.append(c); i++ }
            }
            else -> { sb.append(c); i++ }
        }
    }
    return sb.toString()
}
