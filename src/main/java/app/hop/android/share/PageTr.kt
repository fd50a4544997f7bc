package app.hop.android.share

import app.hop.android.i18n.format

/** Tłumaczenie po tekście źródłowym, z podstawieniem argumentów. */
class PageTr(private val lookup: (String) -> String) {
    /**
     * The lookup is by source text, and args are substituted into the translated text, so
     * placeholders like {0} must survive translation.
     */
    operator fun invoke(src: String, vararg args: Any?): String = format(lookup(src), args)
}
