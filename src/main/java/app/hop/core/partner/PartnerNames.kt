package app.hop.core.partner

/**
 * Detection of profile names that imitate a registered partner or an official profile.
 *
 * A warning fires in two situations:
 *   • the name resembles a registered partner but isn't it (impostor — even when
 *     it is written in Cyrillic, with zero-width characters, or in math symbols),
 *   • the name imitates an official profile (badge-like marks or trust words)
 *     without being a partner at all.
 *
 * Pure Kotlin — no Android dependencies.
 */
object PartnerNames {

    /** A suspicious name: which partner it resembles and/or whether it mimics an official profile. */
    data class Warning(val resembles: String?, val mimicry: Boolean)

    /**
     * Skeleton fold: compatibility forms (fullwidth, math and enclosed letters), invisible
     * characters, accents, leetspeak and Cyrillic/Greek homoglyphs are reduced to
     * lowercase letters and digits.
     *
     * Used to compare names against *partner* names (looksLike / containsPartnerName).
     */
    fun normalize(name: String): String {
        val composed = StringBuilder()
        var i = 0
        while (i < name.length) {
            var cp = name[i].code
            if (Character.isHighSurrogate(name[i]) && i + 1 < name.length &&
                Character.isLowSurrogate(name[i + 1])
            ) {
                cp = 0x10000 + ((name[i].code - 0xD800) shl 10) + (name[i + 1].code - 0xDC00)
                i++
            }
            compat(cp)?.let { composed.append(it) }
            i++
        }
        val reduced =
            buildString {
                for (ch in composed) append(UPPER_HOMOGLYPHS[ch] ?: ch)
            }
        return buildString {
            for (c in reduced.lowercase()) {
                for (f in fold(c)) if (f.isLetterOrDigit()) append(f)
            }
        }.replace("", "").replace("vv", "")
    }

    /**
     * The registered partner this name looks like, if any.
     * Strict: identical skeletons, or same-length near-identical (differing only where the
     * partner has a Latin letter or digit and the name doesn't; at most one difference,
     * two for names of 8+ characters).
     */
    fun looksLike(name: String, partnerNames: Collection<String>): String? {
        val n = normalize(name).ifEmpty { return null }
        return partnerNames.firstOrNull { similar(n, normalize(it)) }
    }

    private fun similar(n: String, p: String): Boolean {
        if (n == p) return true
        if (n.length != p.length || p.length < 4) return false
        var diff = 0
        for (i in n.indices) {
            if (n[i] == p[i]) continue
            if (!isLatin(p[i]) || isLatin(n[i])) return false
            diff++
        }
        return diff <= if (p.length >= 8) 2 else 1
    }

    /** A registered partner's name contained in [name] without being equal to it. */
    fun containsPartnerName(name: String, partnerNames: Collection<String>): String? {
        val n = normalize(name).ifEmpty { return null }
        return partnerNames.firstOrNull { p ->
            val np = normalize(p)
            np.length >= MIN_CONTAINED && np != n && n.contains(np)
        }
    }

    /**
     * Minimum normalized length of a partner name for [containsPartnerName] to match it
     * as a substring.
     */
    const val MIN_CONTAINED = 5

    /**
     * The name pretends to be an official/verified profile: a badge-like mark anywhere in it,
     * a trust word from [BADGE_WORDS], or a word that normalizes to a partner word.
     * Marks are checked on raw code points, since [normalize] drops them.
     */
    fun mimicsBadge(name: String): Boolean {
        if (codePoints(name).any(::isBadgeMark)) return true
        val n = normalize(name)
        if (n.isNotEmpty() && BADGE_WORDS.any { it in n }) return true
        // A word anywhere that normalizes to a partner word imitates partnership status.
        if (words(name).any { PARTNER_WORDS.contains(normalize(it)) }) return true
        return PARTNER_WORDS.contains(n)
    }

    /**
     * Badge-like glyphs: geometric shapes, dingbats, enclosed alphanumerics and their
     * supplement, geometric shapes extended, enclosed ideographic supplement, some
     * squares and stars, and the single marks in [BADGE_MARKS].
     */
    fun isBadgeMark(cp: Int): Boolean =
        cp in 0x25A0..0x25FF || cp in 0x2700..0x27BF || cp in 0x2460..0x24FF ||
            cp in 0x1F780..0x1F7FF || cp in 0x1F100..0x1F1E5 || cp in 0x1F200..0x1F2FF ||
            cp in 0x2B1B..0x2B2F || cp in 0x2B50..0x2B59 || cp in 0x1F532..0x1F53D ||
            cp in BADGE_MARKS

    /**
     * Removes every badge mark together with the selectors and joiners directly following
     * it, then trims the result and joins its non-empty parts with single spaces.
     */
    fun stripMimicry(name: String): String {
        val out = StringBuilder(name.length)
        var prevWasBadge = false
        var i = 0
        while (i < name.length) {
            var cp = name[i].code
            var len = 1
            if (Character.isHighSurrogate(name[i]) && i + 1 < name.length &&
                Character.isLowSurrogate(name[i + 1])
            ) {
                cp = 0x10000 + ((name[i].code - 0xD800) shl 10) + (name[i + 1].code - 0xDC00)
                len = 2
            }
            when {
                isBadgeMark(cp) -> prevWasBadge = true
                // Variation selectors, keycap and joiners right after a badge belong to
                // that badge's sequence and are dropped with it.
                prevWasBadge && (
                    cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3 || cp == 0x200D
                    ) -> {
                    // Part of a dropped badge sequence — the next rune keeps its own flag.
                }
                else -> {
                    out.append(name, i, i + len)
                    prevWasBadge = false
                }
            }
            i += len
        }
        return out.toString().trim().split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Splits [s] into words of letters and digits after [compat]: invisible characters
     * are skipped, combining marks stay inside the word, and any other character or a
     * code point without text ends the word.
     */
    private fun words(s: String): List<String> {
        val words = mutableListOf<String>()
        val cur = StringBuilder()
        fun flush() {
            if (cur.isNotEmpty()) {
                words += cur.toString()
                cur.clear()
            }
        }
        for (cp in codePoints(s)) {
            if (cp in INVISIBLE || cp in 0xE0000..0xE0FFF) continue
            val parts = compat(cp)
            if (parts == null) {
                flush()
                continue
            }
            for (c in parts) {
                when {
                    c.isLetterOrDigit() -> cur.append(c)
                    c.category !in MARKS -> flush()
                }
            }
        }
        flush()
        return words
    }

    /** The name as the fan sees it — mimicry, impostor, or nothing to warn about. */
    fun warning(name: String?, partnerNames: Collection<String>): Warning? {
        name ?: return null
        val resembles = looksLike(name, partnerNames) ?: containsPartnerName(name, partnerNames)
        val mimicry = mimicsBadge(name)
        return if (resembles != null || mimicry) Warning(resembles, mimicry) else null
    }

    fun needsWarning(name: String?, partnerNames: Collection<String>): Boolean =
        warning(name, partnerNames) != null

    // --- internals ---

    private fun codePoints(s: String): Sequence<Int> =
        sequence {
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (Character.isHighSurrogate(c) && i + 1 < s.length &&
                    Character.isLowSurrogate(s[i + 1])
                ) {
                    yield(0x10000 + ((c.code - 0xD800) shl 10) + (s[i + 1].code - 0xDC00))
                    i += 2
                } else {
                    yield(c.code)
                    i++
                }
            }
        }

    private val MARKS = setOf(
        CharCategory.NON_SPACING_MARK,
        CharCategory.ENCLOSING_MARK,
        CharCategory.COMBINING_SPACING_MARK,
    )

    /**
     * Invisible characters: soft hyphen, fillers, zero widths, bidi controls, joiners,
     * invisible operators and variation selectors.
     */
    private val INVISIBLE =
        buildSet {
            addAll(
                listOf(
                    0x00AD,
                    0x034F,
                    0x061C,
                    0x115F,
                    0x1160,
                    0x17B4,
                    0x17B5,
                    0x180E,
                    0x2800,
                    0x3164,
                    0xFFA0,
                    0xFEFF,
                ),
            )
            addAll(0x200B..0x200F)
            addAll(0x202A..0x202E)
            addAll(0x2060..0x206F)
            addAll(0xFE00..0xFE0F)
        }

    /** Letters outside the accent table, folded separately. */
    private val SPECIAL: Map<Char, String> = mapOf(
        '\u00DF' to "ss", '\u00E6' to "", '\u0153' to "", '\u00F8' to "", '\u0142' to "", '\u0111' to "",
        '\u00F0' to "", '\u00FE' to "", '\u0127' to "", '\u0131' to "", '\u0167' to "", '\u0140' to "",
        '\u017F' to "", '\u0292' to "", '\u0180' to "", '\u0268' to "", '\u0289' to "", '\u024D' to "",
        '\u01B6' to "", '\u0225' to "", '\u0138' to "", '\u0192' to "", '\uA730' to "", '\uA731' to "",
        '\u026A' to "", '\u0280' to "",
    )

    /** Cyrillic/Greek/Cherokee/Lisu/Armenian capitals → the Latin letter they resemble. */
    private val UPPER_HOMOGLYPHS: Map<Char, Char> = mapOf(
        '\u0410' to 'A', '\u0412' to 'B', '\u0415' to 'E', '\u041A' to 'K', '\u041C' to 'M', '\u041D' to 'H',
        '\u041E' to 'O', '\u0420' to 'P', '\u0421' to 'C', '\u0422' to 'T', '\u0425' to 'X', '\u0423' to 'Y',
        '\u0406' to 'I', '\u0407' to 'I', '\u0408' to 'J', '\u0405' to 'S', '\u051A' to 'Q', '\u051C' to 'W',
        '\u04AE' to 'Y', '\u04C0' to 'I',
        '\u0391' to 'A', '\u0392' to 'B', '\u0395' to 'E', '\u0396' to 'Z', '\u0397' to 'H', '\u0399' to 'I',
        '\u039A' to 'K', '\u039C' to 'M', '\u039D' to 'N', '\u039F' to 'O', '\u03A1' to 'P', '\u03A4' to 'T',
        '\u03A5' to 'Y', '\u03A7' to 'X', '\u03F9' to 'C', '\u037F' to 'J',
        '\u13A0' to 'D', '\u13A1' to 'R', '\u13A2' to 'T', '\u13A5' to 'I', '\u13A9' to 'Y', '\u13AA' to 'A',
        '\u13AB' to 'J', '\u13AC' to 'E', '\u13B3' to 'W', '\u13B7' to 'M', '\u13BB' to 'H', '\u13BD' to 'Y',
        '\u13C0' to 'G', '\u13C2' to 'H', '\u13C3' to 'Z', '\u13CF' to 'B', '\u13D2' to 'R', '\u13D4' to 'W',
        '\u13D5' to 'S', '\u13D9' to 'V', '\u13DA' to 'S', '\u13DE' to 'L', '\u13DF' to 'C', '\u13E2' to 'P',
        '\u13E6' to 'K', '\u13E7' to 'D', '\u13F3' to 'G', '\u13F4' to 'B',
        '\uA4D0' to 'B', '\uA4D1' to 'P', '\uA4D2' to 'D', '\uA4D3' to 'D', '\uA4D4' to 'T', '\uA4D6' to 'G',
        '\uA4D7' to 'K', '\uA4D9' to 'J', '\uA4DA' to 'C', '\uA4DC' to 'Z', '\uA4DD' to 'F', '\uA4DF' to 'M',
        '\uA4E0' to 'N', '\uA4E1' to 'L', '\uA4E2' to 'S', '\uA4E3' to 'R', '\uA4E6' to 'V', '\uA4E7' to 'H',
        '\uA4EA' to 'W', '\uA4EB' to 'X', '\uA4EC' to 'Y', '\uA4EE' to 'A', '\uA4F0' to 'E', '\uA4F2' to 'I',
        '\uA4F3' to 'O', '\uA4F4' to 'U',
        '\u054F' to 'S', '\u053C' to 'L',
    )

    private val LOWER_HOMOGLYPHS: Map<Char, Char> = mapOf(
        '\u0430' to 'a', '\u0432' to 'b', '\u0433' to 'r', '\u0434' to 'd', '\u0435' to 'e', '\u0438' to 'u',
        '\u043A' to 'k', '\u043C' to 'm', '\u043D' to 'h', '\u043E' to 'o', '\u043F' to 'n', '\u0440' to 'p',
        '\u0441' to 'c', '\u0442' to 't', '\u0443' to 'y', '\u0445' to 'x', '\u044C' to 'b', '\u0456' to 'i',
        '\u0458' to 'j', '\u0455' to 's', '\u04BB' to 'h', '\u0501' to 'd', '\u051B' to 'q', '\u051D' to 'w',
        '\u04AF' to 'y', '\u04CF' to 'l', '\u0475' to 'v', '\u0261' to 'g', '\u0251' to 'a',
        '\u03B1' to 'a', '\u03B2' to 'b', '\u03B3' to 'y', '\u03B4' to 'd', '\u03B5' to 'e', '\u03B6' to 'z',
        '\u03B7' to 'n', '\u03B9' to 'i', '\u03BA' to 'k', '\u03BC' to 'u', '\u03BD' to 'v', '\u03BF' to 'o',
        '\u03C1' to 'p', '\u03C3' to 'o', '\u03C2' to 'c', '\u03C4' to 't', '\u03C5' to 'u', '\u03C7' to 'x',
        '\u03C9' to 'w', '\u03F2' to 'c', '\u03F3' to 'j',
        '\u03D2' to 'y',
        '\u2C81' to 'a', '\u2C83' to 'b', '\u2C89' to 'e', '\u2C8D' to 'z', '\u2C8F' to 'h', '\u2C93' to 'i',
        '\u2C95' to 'k', '\u2C99' to 'm', '\u2C9B' to 'n', '\u2C9F' to 'o', '\u2CA3' to 'p', '\u2CA5' to 'c',
        '\u2CA7' to 't', '\u2CA9' to 'y', '\u2CAD' to 'x', '\u2CB1' to 'w',
        '\u0585' to 'o', '\u057D' to 'u', '\u0570' to 'h', '\u0578' to 'n', '\u0566' to 'q', '\u0581' to 'g',
    )

    /** Leetspeak and look-alike punctuation (applied only after casing). */
    private val CONFUSABLE = mapOf(
        '0' to 'o', '1' to 'l', 'i' to 'l', '|' to 'l', '!' to 'l', '\u01C0' to 'l', '\u00A1' to 'l',
        '@' to 'a', '$' to 's',
    )

    /** Letterlike symbols, Roman numerals and small capitals read as Latin letters. */
    private val LETTERLIKE = mapOf(
        '\u2102' to 'C', '\u210A' to 'g', '\u210B' to 'H', '\u210C' to 'H', '\u210D' to 'H',
        '\u210E' to 'h', '\u2110' to 'I', '\u2111' to 'I', '\u2112' to 'L', '\u2113' to 'l',
        '\u2115' to 'N', '\u2119' to 'P', '\u211A' to 'Q', '\u211B' to 'R', '\u211C' to 'R',
        '\u211D' to 'R', '\u2124' to 'Z', '\u212C' to 'B', '\u212D' to 'C', '\u212F' to 'e', '\u2130' to 'E',
        '\u2131' to 'F', '\u2133' to 'M', '\u2134' to 'o', '\u2139' to 'i', 'K' to 'K',
        '\u00C5' to 'A', '\u2170' to 'i', '\u2160' to 'I', '\u217C' to 'l', '\u216C' to 'L',
        '\u1D00' to 'A', '\u0299' to 'B', '\u1D04' to 'C', '\u1D05' to 'D', '\u1D07' to 'E', '\u0262' to 'G',
        '\u029C' to 'H', '\u026A' to 'I', '\u1D0A' to 'J', '\u1D0B' to 'K', '\u029F' to 'L', '\u1D0D' to 'M',
        '\u0274' to 'N', '\u1D0F' to 'O', '\u1D18' to 'P', '\u0280' to 'R', '\u1D1B' to 'T', '\u1D1C' to 'U',
        '\u1D20' to 'V', '\u1D21' to 'W', '\u028F' to 'Y', '\u1D22' to 'Z',
        '\u2164' to 'V', '\u2174' to 'v', '\u2169' to 'X', '\u2179' to 'x', '\u216D' to 'C', '\u217D' to 'c',
        '\u216E' to 'D', '\u217E' to 'd', '\u216F' to 'M', '\u217F' to 'm', '\uA730' to 'F', '\uA731' to 'S',
    )

    /** Single badge-like marks outside the ranges checked by [isBadgeMark]. */
    private val BADGE_MARKS = setOf(
        0x2611, 0x2612, 0x221A, 0x1F5F8, 0x1F5F9, 0x1F4A0, 0x1F518, 0x26AA, 0x26AB, 0x10102,
        0x1F6E1, 0x1F4DB, 0x237B, 0x1F396, 0x1F3C5, 0x1F947, 0x1F948, 0x1F949, 0x1F530,
    )

    /** Normalized words that claim partnership. */
    private val PARTNER_WORDS: Set<String> = setOf("partner", "").map { normalize(it) }.filter { it.isNotEmpty() }.toSet()

    /** Trust words ("verified", "official", …) in several languages, normalized. */
    private val BADGE_WORDS = listOf(
        "zweryfikowan", "weryfikowan",
        "", "partnerhop", "hoppartner",
        "verifi", "offici", "oficial", "ufficial", "offiziell", "officiel",
        "", "", "", "", "", "",
    ).map { normalize(it) }.filter { it.isNotEmpty() }.distinct()

    private fun compat(cp: Int): String? =
        when (cp) {
            in 0xFF01..0xFF5E -> (cp - 0xFEE0).toChar().toString()
            in 0x1D400..0x1D6A3 -> {
                // Bold/italic math letters: each set is A..Z immediately before a..z.
                val k = (cp - 0x1D400) % 52
                val base = if (k < 26) 'A' + k else 'a' + (k - 26)
                base.toString()
            }
            0x1D6A4 -> ""
            0x1D6A5 -> ""
            in 0x1D6A8..0x1D7C9 -> MATH_GREEK.getOrNull((cp - 0x1D6A8) % 58)?.takeIf { it != ' ' }
                ?.toString()
            in 0xAB70..0xABBF -> (cp - 0x97D0).toChar().toString()
            in 0x13F8..0x13FD -> (cp - 0x0008).toChar().toString()
            in 0x1F00..0x1FFF -> greekExtended(cp)?.toString() ?: cp.toChar().toString()
            in 0x1D7CE..0x1D7FF -> ('0' + (cp - 0x1D7CE) % 10).toString()
            in 0x24B6..0x24CF -> (cp - 0x24B6 + 'A'.code).toChar().toString()
            in 0x24D0..0x24E9 -> (cp - 0x24D0 + 'a'.code).toChar().toString()
            in 0x249C..0x24B5 -> (cp - 0x249C + 'a'.code).toChar().toString()
            in 0x2460..0x2468 -> (cp - 0x2460 + '1'.code).toChar().toString()
            0x24EA, 0x24FF -> "0"
            // Enclosed squared/negative capital letters read as these letters.
            in 0x1F130..0x1F149 -> (cp - 0x1F130 + 'A'.code).toChar().toString()
            in 0x1F150..0x1F169 -> (cp - 0x1F150 + 'A'.code).toChar().toString()
            in 0x1F170..0x1F189 -> (cp - 0x1F170 + 'A'.code).toChar().toString()
            in 0x1F1E6..0x1F1FF -> (cp - 0x1F1E6 + 'A'.code).toChar().toString() // regional letters
            in 0x10000..0x1CFFF, in 0x1E000..0x1EFFF, in 0x20000..0x3FFFF -> ""
            else ->
                when {
                    cp >= 0x10000 -> null // emoji and pictographs carry no spellable text
                    cp in INVISIBLE -> null
                    else ->
                        buildString {
                            val c = cp.toChar()
                            append(LETTERLIKE[c] ?: c)
                        }
                }
        }

    private const val MATH_GREEK =
        "\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u0398\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9 " +
            "\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03c0\u03c1\u03c2\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9 " +
            "\u03b5\u03b8\u03ba\u03c6\u03c1\u03c0"

    /** Genuine Greek polytonic precomposed characters fold to the base Greek letter. */
    private fun greekExtended(cp: Int): Char? =
        when (cp) {
            in 0x1F00..0x1F07, in 0x1F70..0x1F71, in 0x1F80..0x1F87, in 0x1FB0..0x1FB7 -> '\u03B1'
            in 0x1F08..0x1F0F, in 0x1F88..0x1F8F, in 0x1FB8..0x1FBC -> '\u0391'
            in 0x1F10..0x1F15, in 0x1F72..0x1F73 -> '\u03B5'
            in 0x1F18..0x1F1D, 0x1FC8, 0x1FC9 -> '\u0395'
            in 0x1F20..0x1F27, in 0x1F74..0x1F75, in 0x1F90..0x1F97, in 0x1FC2..0x1FC7 -> '\u03B7'
            in 0x1F28..0x1F2F, in 0x1F98..0x1F9F, in 0x1FCA..0x1FCC -> '\u0397'
            in 0x1F30..0x1F37, in 0x1F76..0x1F77, in 0x1FD0..0x1FD7 -> '\u03B9'
            in 0x1F38..0x1F3F, in 0x1FD8..0x1FDB -> '\u0399'
            in 0x1F40..0x1F45, in 0x1F78..0x1F79 -> '\u03BF'
            in 0x1F48..0x1F4D, in 0x1FF8..0x1FF9 -> '\u039F'
            in 0x1F50..0x1F57, in 0x1F7A..0x1F7B, in 0x1FE0..0x1FE3, 0x1FE6, 0x1FE7 -> '\u03C5'
            in 0x1F59..0x1F5F, in 0x1FE8..0x1FEB -> '\u03A5'
            in 0x1F60..0x1F67, in 0x1F7C..0x1F7D, in 0x1FA0..0x1FA7, in 0x1FF2..0x1FF7 -> '\u03C9'
            in 0x1F68..0x1F6F, in 0x1FA8..0x1FAF, in 0x1FFA..0x1FFC -> '\u03A9'
            0x1FE4, 0x1FE5 -> '\u03C1'
            0x1FEC -> '\u03A1'
            else -> null
        }

    /** Folds one lowercased character: accent table, special letters, lowercase homoglyphs, then leetspeak. */
    private fun fold(c: Char): String {
        val base = FOLD_FROM.indexOf(c).let { if (it in FOLD_TO.indices) FOLD_TO[it] else c }
        SPECIAL[base]?.let { return it }
        val glyph = LOWER_HOMOGLYPHS[base] ?: base
        return (CONFUSABLE[glyph] ?: glyph).toString()
    }

    private fun isLatin(c: Char) = c in 'a'..'z' || c in '0'..'9'

    private const val FOLD_FROM =
        "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00ff" +
            "\u0101\u0103\u0105\u0107\u0109\u010b\u010d\u010f\u0113\u0115\u0117\u0119\u011b\u011d\u011f\u0121\u0123\u0125\u0129\u012b\u012d\u012f\u0135\u0137\u013a\u013c\u013e\u0144\u0146\u0148\u014d\u014f\u0151\u0155\u0157\u0159\u015b\u015d\u015f\u0161\u0163\u0165\u0169\u016b\u016d\u016f\u0171\u0173\u0175\u0177\u017a\u017c\u017e" +
            "\u01a1\u01b0\u01ce\u01d0\u01d2\u01d4\u01d6\u01d8\u01da\u01dc\u01df\u01e1\u01e3\u01e7\u01e9\u01eb\u01ed\u01ef\u01f0\u01f5\u01f9\u01fb\u01fd\u01ff\u0201\u0203\u0205\u0207\u0209\u020b\u020d\u020f\u0211\u0213\u0215\u0217\u0219\u021b\u021f\u0227\u0229\u022b\u022d\u022f\u0231\u0233" +
            "\u1e01\u1e03\u1e05\u1e07\u1e09\u1e0b\u1e0d\u1e0f\u1e11\u1e13\u1e15\u1e17\u1e19\u1e1b\u1e1d\u1e1f\u1e21\u1e23\u1e25\u1e27\u1e29\u1e2b\u1e2d\u1e2f\u1e31\u1e33\u1e35\u1e37\u1e39\u1e3b\u1e3d\u1e3f\u1e41\u1e43\u1e45\u1e47\u1e49\u1e4b\u1e4d\u1e4f\u1e51\u1e53\u1e55\u1e57\u1e59\u1e5b\u1e5d\u1e5f\u1e61\u1e63\u1e65\u1e67\u1e69\u1e6b\u1e6d\u1e6f\u1e71\u1e73\u1e75\u1e77\u1e79\u1e7b\u1e7d\u1e7f\u1e81\u1e83\u1e85\u1e87\u1e89\u1e8b\u1e8d\u1e8f\u1e91\u1e93\u1e95\u1e96\u1e97\u1e98\u1e99\u1e9b" +
            "\u1ea1\u1ea3\u1ea5\u1ea7\u1ea9\u1eab\u1ead\u1eaf\u1eb1\u1eb3\u1eb5\u1eb7\u1eb9\u1ebb\u1ebd\u1ebf\u1ec1\u1ec3\u1ec5\u1ec7\u1ec9\u1ecb\u1ecd\u1ecf\u1ed1\u1ed3\u1ed5\u1ed7\u1ed9\u1edb\u1edd\u1edf\u1ee1\u1ee3\u1ee5\u1ee7\u1ee9\u1eeb\u1eed\u1eef\u1ef1\u1ef3\u1ef5\u1ef7\u1ef9" +
            "\u0390\u03ac\u03ad\u03ae\u03af\u03b0\u03ca\u03cb\u03cc\u03cd\u03ce\u03d3\u03d4\u0439\u0450\u0451\u0453\u0457\u045c\u045d\u045e\u0477\u04c2\u04d1\u04d3\u04d7\u04db\u04dd\u04df\u04e3\u04e5\u04e7\u04eb\u04ed\u04ef\u04f1\u04f3\u04f5\u04f9"
    private const val FOLD_TO = ""
}
