/*
 * Builds the two HTML pages served for downloading the app: a landing page with a download link,
 * install steps, file checksums and a signature notice, and a short busy page that links back to
 * it. Both pages start with head(), which writes the doctype, lang, meta tags, title and inlined
 * CSS and opens body. Each page then appends its content to the same StringBuilder and closes
 * main, body and html itself. Every translated string passes through esc before it is inserted.
 */
package app.hop.android.share

/**
 * Strony HTML do pobrania HOP: landing (index) i strona zajętości (busy),
 * budowane z tekstów [PageTr].
 */
object DownloadPage {

    /**
     * Colors are CSS custom properties, and a dark-scheme media query overrides them. head inlines
     * this stylesheet into every page. The .logo rules draw two dots joined by a gradient bar.
     */
    private const val CSS =
        ":root{color-scheme:light dark;--bg:#F7F9FC;--ink:#0E1A33;--ink2:#56627C;" +
            "--line:#DCE3EE;--btn:#1F6BFF;--amber:#A85F00}" +
            "@media(prefers-color-scheme:dark){:root{--bg:#070A12;--ink:#EEF4FF;" +
            "--ink2:#9AA8C2;--line:#2A3550;--btn:#1F6BFF;--amber:#FFB547}}" +
            "*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--ink);" +
            "font:16px/1.5 system-ui,-apple-system,Roboto,sans-serif}" +
            "main{max-width:560px;margin:0 auto;padding:28px 20px 48px}" +
            "h1{font-size:26px;line-height:1.2;margin:16px 0 8px}" +
            "h2{font-size:18px;margin:32px 0 8px;padding-top:20px;border-top:1px solid var(--line)}" +
            ".lead{color:var(--ink2);margin:0 0 20px}" +
            ".btn{display:block;text-align:center;background:var(--btn);color:#fff;" +
            "text-decoration:none;font-weight:600;font-size:18px;padding:16px;border-radius:999px}" +
            ".meta,.note{color:var(--ink2);font-size:14px}" +
            ".meta{text-align:center}" +
            "ol{padding-left:22px}li{margin:6px 0}" +
            ".k{color:var(--ink2);font-size:13px;margin:14px 0 2px}" +
            ".v{font:13px/1.6 ui-monospace,monospace;word-break:break-all;margin:0}" +
            ".warn{color:var(--amber);font-weight:600}" +
            ".logo{display:flex;align-items:center;gap:0}" +
            ".logo span{width:14px;height:14px;border-radius:50%;background:#22E1FF}" +
            ".logo i{width:40px;height:4px;background:linear-gradient(90deg,#22E1FF,#1F6BFF)}"

    /** Dane prezentowane na landingu. */
    class Info(
        val lang: String,
        val version: String,
        val fileName: String,
        val sizeBytes: Long,
        val sha256: String,
        /** SHA-256 certyfikatu podpisu albo null, gdy niedostępny. */
        val certSha256: String?,
        val official: Boolean,
    )

    /**
     * Sections are appended in a fixed order: head, logo, title, lead, download link, file meta,
     * install steps, checksums, signature notice, notes, then the closing tags. Placeholders are
     * filled by tr, so tr("wersja {0}", "1.2") formats the version into {0}.
     */
    fun index(tr: PageTr, i: Info): String {
        val b = StringBuilder()
        head(b, tr("HOP — komunikator bez internetu"), i.lang)
        b.append("<main>")
        /**
         * The logo markup is purely decorative: it has no text, aria-hidden hides it from screen
         * readers, and CSS draws it from the empty span and i elements.
         */
        b.append("<div class=\"logo\" aria-hidden=\"true\"><span></span><i></i><span></span></div>")
        b.append("<h1>").append(esc(tr("HOP — komunikator bez internetu"))).append("</h1>")
        b.append("<p class=\"lead\">")
            .append(esc(tr("Wiadomości i SOS z telefonu na telefon — przez Bluetooth i Wi\u2011Fi, bez zasięgu i bez internetu.")))
            .append("</p>")
        /**
         * The download attribute suggests i.fileName as the saved name and is escaped because it
         * sits inside a quoted attribute. APK_PATH and APK_MIME are appended without esc.
         */
        b.append("<a class=\"btn\" href=\"").append(ApkHttpServer.APK_PATH)
            .append("\" download=\"").append(esc(i.fileName))
            .append("\" type=\"").append(ShareText.APK_MIME).append("\">")
            .append(esc(tr("Pobierz HOP na Androida"))).append("</a>")
        /**
         * The human-readable size string comes from ShareText.size.
         */
        b.append("<p class=\"meta\">").append(esc(i.fileName)).append(" · ")
            .append(esc(ShareText.size(i.sizeBytes))).append("</p>")

        b.append("<h2>").append(esc(tr("Jak zainstalować"))).append("</h2><ol>")
        /**
         * installSteps returns unescaped translations, so each step is escaped here.
         */
        for (step in installSteps(tr)) b.append("<li>").append(esc(step)).append("</li>")
        b.append("</ol>")

        b.append("<h2>").append(esc(tr("Sprawdź plik"))).append("</h2>")
        b.append("<p>")
            .append(esc(tr("Te same wartości widać na ekranie telefonu, który udostępnia HOP (Ty → Udostępnij HOP).")))
            .append("</p>")
        b.append("<p class=\"k\">").append(esc(tr("SHA-256 pliku"))).append("</p>")
        /**
         * ShareText.grouped formats the file hash for reading. The lead paragraph above tells the
         * user the sharing phone shows the same values.
         */
        b.append("<p class=\"v\">").append(esc(ShareText.grouped(i.sha256))).append("</p>")
        /**
         * The certificate row appears only when certSha256 is non-null; otherwise only the file
         * hash is shown.
         */
        i.certSha256?.let {
            b.append("<p class=\"k\">").append(esc(tr("Certyfikat podpisu (SHA-256)")))
                .append("</p><p class=\"v\">").append(esc(it)).append("</p>")
        }
        /**
         * official picks the wording: a plain paragraph when the signature matches, and the amber
         * .warn paragraph when it does not.
         */
        if (i.official) {
            b.append("<p>").append(esc(tr("Ten sam podpis co HOP z Google Play i plik na hop-app.eu."))).append("</p>")
        } else {
            b.append("<p class=\"warn\">")
                .append(esc(tr("Uwaga: ta kopia HOP jest podpisana innym kluczem niż HOP z Google Play i hop-app.eu (np. wersja testowa).")))
                .append("</p>")
        }

        b.append("<p class=\"note\">")
            .append(esc(tr("iPhone: HOP jest dostępny tylko w App Store. Ten plik działa wyłącznie na Androidzie.")))
            .append("</p>")
        b.append("<p class=\"note\">download-site.example · ")
            .append(esc(tr("wersja {0}", i.version))).append("</p>")
        /**
         * Closes main, which was opened above, and body and html, which head opened.
         */
        b.append("</main></body></html>")
        return b.toString()
    }

    /**
     * Takes lang directly because there is no Info here. The page only asks the user to retry
     * later.
     */
    fun busy(tr: PageTr, lang: String): String {
        val b = StringBuilder()
        head(b, tr("HOP — komunikator bez internetu"), lang)
        b.append("<main><h1>").append(esc(tr("Kilka osób pobiera HOP jednocześnie"))).append("</h1>")
        b.append("<p class=\"lead\">").append(esc(tr("Spróbuj ponownie za pół minuty."))).append("</p>")
        // The link targets the root path, so retrying requests the landing page again.
        b.append("<a class=\"btn\" href=\"/\">")
            .append(esc(tr("Spróbuj ponownie"))).append("</a>")
        b.append("</main></body></html>")
        return b.toString()
    }

    /**
     * Returns translated but unescaped strings in display order; callers that put them into HTML
     * must escape them.
     */
    fun installSteps(tr: PageTr): List<String> = listOf(
        tr("Pobierz plik i otwórz go (z powiadomienia o pobraniu albo z aplikacji Pliki)."),
        tr("Przeglądarka może ostrzec, że plik pobierany bez szyfrowania może być niebezpieczny — to lokalna sieć tego telefonu, bez internetu. Wybierz Pobierz mimo to / Zachowaj."),
        tr("Android zapyta o zgodę na instalowanie aplikacji z tego źródła: Ustawienia → Zezwalaj z tego źródła, potem wróć i stuknij Zainstaluj."),
        tr("Play Protect może ostrzec o nieznanej aplikacji: wybierz Więcej szczegółów → Zainstaluj mimo to."),
        tr("Android instaluje aktualizację tylko z tym samym podpisem — późniejsze wersje HOP (ze sklepu lub ze strony) zainstalują się na tej bez utraty rozmów."),
    )

    /**
     * Writes everything from the doctype through the opening body tag; the caller must close body
     * and html.
     */
    private fun head(b: StringBuilder, title: String, lang: String) {
        // lang is escaped because it is placed inside a quoted attribute value.
        b.append("<!doctype html><html lang=\"").append(esc(lang)).append("\"><head>")
            .append("<meta charset=\"utf-8\">")
            .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            // Przeglądarka nie wysyła nagłówka Referer.
            .append("<meta name=\"referrer\" content=\"no-referrer\">")
            .append("<title>").append(esc(title)).append("</title>")
            .append("<style>").append(CSS).append("</style></head><body>")
    }

    /** Escapowanie HTML wstawianego tekstu. */
    internal fun esc(s: String): String {
        // Reserves 8 extra characters for a few entity expansions; the builder grows if more are
        // needed.
        val out = StringBuilder(s.length + 8)
        for (c in s) {
            // All five characters that matter in markup are replaced, so the result fits in text
            // nodes and in single- or double-quoted attributes. For example, a"b<c becomes
            // a&quot;b&lt;c.
            when (c) {
                '&' -> out.append("&amp;")
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(c)
            }
        }
        return out.toString()
    }
}
