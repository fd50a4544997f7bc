/*
 * Bottom sheets for a partner's card and the confirmations it opens, built with Compose.
 * PartnerCardSheet keeps three local flags (a link to open, a block request, a mail fallback);
 * while any flag is set, the card itself is not composed and the matching sheet is composed in its
 * place. Each of those sheets clears its own flag on dismiss, so the card comes back. Website
 * links pass through LinkConfirmSheet before a browser intent is started. Reports try a mail
 * intent through reportPartner and fall back to ReportFallbackSheet when no mail app exists.
 * CancelFirstButtons is shared by the link and block confirmations.
 */
package app.hop.android.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hop.android.i18n.tr
import app.hop.android.partner.PartnerLinks
import app.hop.android.partner.PartnerUi
import app.hop.android.partner.SponsoredPostUi
import app.hop.android.ui.components.ChipSize
import app.hop.android.ui.components.G
import app.hop.android.ui.components.Glyph
import app.hop.android.ui.components.HopSheet
import app.hop.android.ui.components.Hairline
import app.hop.android.ui.components.PartnerAvatar
import app.hop.android.ui.components.PartnerChip
import app.hop.android.ui.components.PrimaryButton
import app.hop.android.ui.components.SecondaryButton
import app.hop.android.ui.components.SectionLabel
import app.hop.android.ui.components.partnerCategory
import app.hop.android.ui.components.partnerDate
import app.hop.android.ui.theme.Hop
import app.hop.android.ui.theme.Radius
import app.hop.android.ui.theme.Space

/** Maksymalna wysokość arkusza: 88% okna bez pasków systemowych. */
@Composable
private fun sheetMaxHeight(): Dp {
    val density = LocalDensity.current
    val h = LocalWindowInfo.current.containerSize.height
    val insets = WindowInsets.systemBars
    // Window height and insets are all in pixels, so the subtraction happens before conversion.
    // For example, a 2400 px window with 100 px top and 60 px bottom bars gives 2240 × 0.88 =
    // 1971.2 px, which is about 717 dp at density 2.75.
    val safe = (h - insets.getTop(density) - insets.getBottom(density)) * 0.88f
    return with(density) { safe.toDp() }
}

/**
 * Para przycisków potwierdzenia: „Anuluj” pierwszy i z fokusem na starcie, obok akcja potwierdzająca —
 * obrysowana [destructiveColor], a bez niego jako przycisk główny.
 */
@Composable
fun CancelFirstButtons(
    confirm: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    destructiveColor: Color? = null
) {
    // Remembered so the same requester survives recompositions and stays attached to the Cancel
    // button.
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once, when the row first enters composition. runCatching absorbs
    // the exception requestFocus throws if the requester is not yet attached to a node.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cancel comes first in the row and receives initial focus, so a stray confirm key press
        // lands on the harmless action. focusable() makes the button a focus target for the
        // requester.
        SecondaryButton(
            tr("Anuluj"),
            onCancel,
            Modifier.weight(1f).focusRequester(focus).focusable()
        )
        // A non-null destructiveColor turns the confirm action into an outlined button in that
        // color; null keeps the filled primary style.
        if (destructiveColor != null) {
            SecondaryButton(
                confirm,
                onConfirm,
                Modifier.weight(1f),
                textColor = destructiveColor,
                borderColor = destructiveColor
            )
        } else {
            PrimaryButton(confirm, onConfirm, Modifier.weight(1f))
        }
    }
}

/** Potwierdzenie przed otwarciem linku w przeglądarce: domena, pełny adres i ostrzeżenie o nietypowych znakach. */
@Composable
fun LinkConfirmSheet(link: String, onDismiss: () -> Unit) {
    val c = Hop.c
    val ctx = LocalContext.current
    // remember(link) re-runs PartnerLinks.show only when the link changes. A null result makes the
    // sheet ask its caller to close and compose nothing, so no open button appears for a link that
    // show rejects.
    val shown = remember(link) { PartnerLinks.show(link) } ?: run {
        onDismiss()
        return
    }
    HopSheet(onDismiss = onDismiss) {
        Text(
            tr("Otworzyć stronę poza HOP?"),
            Modifier.semantics { heading() },
            style = Hop.t.title,
            color = c.inkPrimary
        )
        Spacer(Modifier.height(Space.s16))
        // The domain appears on its own above the full address, so it can be read at a glance.
        Text(shown.domain, style = Hop.t.titleS, color = c.inkPrimary)
        // The full URL is capped at three lines in the mono style, so long addresses stay visible
        // in part without growing the sheet.
        Text(
            shown.url,
            style = Hop.t.dataMono,
            color = c.inkSecondary,
            maxLines = 3
        )
        // The amber warning appears only when show() flags the address as unusual.
        if (shown.unusual) {
            Spacer(Modifier.height(6.dp))
            Text(
                tr("Adres zawiera nietypowe znaki — sprawdź go uważnie."),
                style = Hop.t.bodyS,
                color = c.amber
            )
        }
        Spacer(Modifier.height(Space.s12))
        Text(
            tr("Strona otworzy się w przeglądarce, która połączy się z internetem. Strona zobaczy Twój adres IP."),
            style = Hop.t.bodyS, color = c.inkSecondary
        )
        Spacer(Modifier.height(Space.s16))
        // The URL passed to the intent is shown.url, the same text the user just read, not the raw
        // link. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the browser. runCatching
        // swallows a failed start, for example with no browser installed, and the sheet closes
        // either way.
        val open: () -> Unit = {
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(shown.url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            onDismiss()
        }
        // The open action is the confirm button, and plain dismissal serves as cancel.
        CancelFirstButtons(tr("Otwórz stronę"), open, onDismiss)
    }
}

/** „Dlaczego to widzę?” — kto opłaca ogłoszenie i na jakiej podstawie jest pokazywane. */
@Composable
fun WhyAdSheet(post: SponsoredPostUi, onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    val c = Hop.c
    HopSheet(onDismiss = onDismiss) {
        Text(
            tr("Dlaczego to widzę?"),
            Modifier.semantics { heading() },
            style = Hop.t.title,
            color = c.inkPrimary
        )
        Spacer(Modifier.height(4.dp))
        Text(
            tr("Sponsorowane · przez internet"),
            style = Hop.t.label, color = c.inkSecondary
        )
        // The payer line uses the partner's legal name, not its display name.
        Text(
            tr("Opłaca: {0}", post.partner.legalName),
            style = Hop.t.body, color = c.inkPrimary
        )
        Spacer(Modifier.height(Space.s12))
        // post.local selects the area-based explanation; otherwise the nationwide text is shown
        // with the country.
        val geoText = if (post.local) {
            tr(
                "Partner wybrał obszar ogłoszenia. Twój telefon sam sprawdził, że jego ostatnia znana pozycja jest w tym obszarze. HOP nigdzie nie wysyła Twojej lokalizacji. Wszyscy pobierają ten sam kanał ogłoszeń."
            )
        } else {
            // A null country becomes an empty string here, so the parentheses in the text are left
            // empty rather than showing "null".
            tr(
                "Ogłoszenie dla całego kraju ({0}). " +
                    "Pokazujemy je według regionu ustawionego w telefonie.",
                post.country.orEmpty()
            )
        }
        Text(geoText, style = Hop.t.body, color = c.inkSecondary)
        Spacer(Modifier.height(Space.s12))
        Text(
            tr("Acme sprawdziło to ogłoszenie przed publikacją."),
            style = Hop.t.body, color = c.inkSecondary
        )
        Spacer(Modifier.height(Space.s12))
        Text(
            tr("Możesz wyłączyć ogłoszenia partnerów w Ty → Internet."),
            style = Hop.t.body, color = c.inkSecondary
        )
        Spacer(Modifier.height(Space.s16))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The sheet is dismissed before onOpenSettings runs, so the caller can navigate
            // without this sheet still open.
            SecondaryButton(
                tr("Ustawienia internetu"),
                { onDismiss(); onOpenSettings() },
                Modifier.weight(1f)
            )
            PrimaryButton(
                tr("Zamknij"),
                onDismiss,
                Modifier.weight(1f)
            )
        }
    }
}

/**
 * Otwiera gotową wiadomość e-mail ze zgłoszeniem (temat + treść).
 * Zwraca `false`, gdy nie ma aplikacji poczty.
 */
fun reportPartner(context: Context, subject: String, body: String): Boolean {
    // Uri.encode escapes the subject and body, so spaces, newlines and "&" or "=" characters
    // inside them cannot break the mailto query.
    val uri = Uri.parse(
        "mailto:support@mail.example" +
            "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)
    )
    // ACTION_SENDTO with a mailto URI matches only mail apps. When none is installed,
    // startActivity throws ActivityNotFoundException and the function returns false; any other
    // exception still propagates to the caller.
    return try {
        context.startActivity(Intent(Intent.ACTION_SENDTO, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/** Zastępczy arkusz, gdy brak aplikacji poczty: adres i identyfikator do skopiowania. */
@Composable
fun ReportFallbackSheet(id: String, onDismiss: () -> Unit) {
    val c = Hop.c
    val ctx = LocalContext.current
    HopSheet(onDismiss = onDismiss) {
        Text(tr("Zgłoś nadużycie"), style = Hop.t.title, color = c.inkPrimary)
        Spacer(Modifier.height(Space.s8))
        Text(
            tr("Brak aplikacji poczty. Napisz do support@mail.example i podaj identyfikator:"),
            style = Hop.t.body, color = c.inkSecondary
        )
        Spacer(Modifier.height(Space.s8))
        Text(id, style = Hop.t.dataMono, color = c.inkPrimary)
        Spacer(Modifier.height(Space.s16))
        PrimaryButton(
            tr("Kopiuj"),
            {
                // The clip holds both the support address and the identifier in one string, so a
                // single paste gives the user everything the sheet asks for. The sheet closes
                // right after copying.
                ctx.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("HOP", "support@mail.example · $id"))
                onDismiss()
            },
            Modifier.fillMaxWidth(),
            icon = G.COPY
        )
    }
}

/** Potwierdzenie zablokowania partnera. */
@Composable
fun PartnerBlockConfirm(name: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val c = Hop.c
    HopSheet(onDismiss = onDismiss) {
        Text(tr("Zablokować partnera {0}?", name), style = Hop.t.title, color = c.inkPrimary)
        Spacer(Modifier.height(Space.s8))
        Text(
            tr("Nie będzie mógł do Ciebie pisać, a jego ogłoszenia — w pobliżu i sponsorowane — znikną z Twojego telefonu."),
            style = Hop.t.body,
            color = c.inkSecondary
        )
        Spacer(Modifier.height(Space.s16))
        // onConfirm runs before onDismiss. In PartnerCardSheet this blocks the partner first and
        // then clears confirmBlock, which brings the card back showing the blocked state.
        val block: () -> Unit = {
            onConfirm()
            onDismiss()
        }
        // The red text color marks blocking as destructive, so the confirm action is drawn
        // outlined rather than as the primary button.
        CancelFirstButtons(tr("Zablokuj"), block, onDismiss, destructiveColor = c.redText)
    }
}

/**
 * Karta partnera: nagłówek, akcje kontaktu, dane firmy, weryfikacja i zgłoszenie nadużycia.
 * Arkusze potwierdzeń (link, blokada, zastępczy e-mail) zastępują kartę, zamiast otwierać się nad nią.
 */
@Composable
fun PartnerCardSheet(
    partner: PartnerUi, nowMs: Long, isDirect: Boolean, blocked: Boolean,
    writePending: Boolean, nickname: String? = null, scannedAtMs: Long? = null,
    onDismiss: () -> Unit, onWrite: () -> Unit,
    onBlock: (Boolean) -> Unit, onHideAds: () -> Unit,
    onContactSettings: (() -> Unit)? = null,
    canWrite: Boolean = false
) {
    val c = Hop.c
    val ctx = LocalContext.current
    // Non-null while the link confirmation replaces the card; it holds the raw website string.
    var linkToOpen by remember { mutableStateOf<String?>(null) }
    // True while the block confirmation replaces the card.
    var confirmBlock by remember { mutableStateOf(false) }
    // Set only when reportPartner returns false, meaning no mail app handled the report.
    var mailFallback by remember { mutableStateOf(false) }
    // Read outside the sheet content on every composition, so it follows the current window size.
    val maxHeight = sheetMaxHeight()

    // The card is composed only when no confirmation flag is set. Setting any flag removes the
    // card and shows the matching sheet instead of stacking the two.
    if (linkToOpen == null && !confirmBlock && !mailFallback) {
        // The height cap combined with vertical scrolling keeps a long card inside 88% of the
        // usable window, with the overflow scrolling.
        HopSheet(onDismiss = onDismiss) { Column(Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState())) {
            // The label appears only in the direct-ad context, naming the partner as the payer of
            // the ad being viewed.
            if (isDirect) {
                Text(
                    tr("Opłaca to ogłoszenie"),
                    modifier = Modifier.padding(bottom = 6.dp),
                    style = Hop.t.labelS, color = c.inkSecondary
                )
            }
            val headerShape = RoundedCornerShape(
                topStart = Radius.s, topEnd = Radius.s, bottomStart = 4.dp, bottomEnd = 4.dp
            )
            Row(
                Modifier.fillMaxWidth().background(c.partnerDim, headerShape).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PartnerAvatar(partner.displayName, partner.logoHash, 64.dp)
                Spacer(Modifier.width(14.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        partner.displayName,
                        Modifier.semantics { heading() },
                        style = Hop.t.title,
                        color = c.inkPrimary
                    )
                    PartnerChip(tr("Zweryfikowany partner"), size = ChipSize.L)
                    // Lokalna nazwa nadana partnerowi przez użytkownika.
                    if (nickname != null) {
                        Text(
                            tr("Twoja nazwa: {0}", nickname), style = Hop.t.labelS,
                            color = c.inkSecondary
                        )
                    }
                    // The blocked marker sits in the header, so the state is visible before the
                    // user reaches the unblock button.
                    if (blocked) Text(tr("Zablokowany"), style = Hop.t.labelS, color = c.redText)
                    // listOfNotNull drops a null city, so the line shows only the category without
                    // a dangling separator.
                    Text(
                        listOfNotNull(partnerCategory(partner.category), partner.city)
                            .joinToString(" · "),
                        style = Hop.t.bodyS, color = c.inkSecondary
                    )
                }
            }
            partner.description?.let {
                Spacer(Modifier.height(Space.s12))
                Text(it, style = Hop.t.body, color = c.inkPrimary)
            }
            Spacer(Modifier.height(Space.s16))
            // The contact area is chosen in priority order: blocked shows Unblock; otherwise
            // writePending shows nothing; otherwise canWrite shows the Write button; otherwise a
            // hint explains when writing becomes possible, worded by isDirect.
            if (blocked) {
                SecondaryButton(tr("Odblokuj"), { onBlock(false) }, Modifier.fillMaxWidth())
            } else if (writePending) {
                // Pisanie jest jeszcze niedostępne — bez przycisku i bez komunikatu.
            } else if (canWrite) {
                PrimaryButton(
                    tr("Napisz"), onWrite, Modifier.fillMaxWidth(),
                    icon = G.PEN
                )
            } else {
                Text(
                    if (isDirect)
                        tr("Do tego partnera napiszesz, gdy spotkasz go w sieci HOP w pobliżu.")
                    else
                        tr("Napiszesz, gdy telefon partnera będzie w zasięgu sieci HOP."),
                    style = Hop.t.bodyS,
                    color = c.inkSecondary
                )
            }
            // The button appears only if PartnerLinks.show accepts the website. A click stores the
            // raw website string, which LinkConfirmSheet checks again before anything opens.
            PartnerLinks.show(partner.website)?.let {
                Spacer(Modifier.height(Space.s8))
                CardLinkButton(it.domain, G.LINK, { linkToOpen = partner.website }, isWebsite = true)
            }
            partner.phone?.let { phone ->
                Spacer(Modifier.height(Space.s8))
                // The button label shows the phone number exactly as stored; only the dialed URI
                // is filtered.
                CardLinkButton(phone, G.PHONE, {
                    // Wybieranie numeru bez uprawnień: zostają tylko cyfry i „+”.
                    runCatching {
                        // For example, "+1 (555) 010-99" becomes "+155501099". ACTION_DIAL only
                        // opens the dialer with the number filled in, so no call permission is
                        // needed. runCatching ignores a missing dialer.
                        val digits = phone.filter { it.isDigit() || it == '+' }
                        ctx.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                })
            }
            Spacer(Modifier.height(Space.s16))
            Hairline()
            SectionLabel(tr("Dane firmy"), Modifier.padding(top = Space.s16, bottom = Space.s8))
            // Legal name and category always appear; tax id, city, website and phone rows appear
            // only when present.
            CardField(tr("Pełna nazwa"), partner.legalName)
            // The tax id uses the mono style for easier digit-by-digit reading.
            partner.taxId?.let { CardField(tr("NIP"), it, mono = true) }
            CardField(tr("Kategoria"), partnerCategory(partner.category))
            partner.city?.let { CardField(tr("Miasto"), it) }
            partner.website?.let { CardField(tr("Strona"), it) }
            partner.phone?.let { CardField(tr("Telefon"), it) }

            Spacer(Modifier.height(Space.s8))
            Hairline()
            SectionLabel(tr("Weryfikacja"), Modifier.padding(top = Space.s16, bottom = Space.s8))
            // Each verification row is independent: the verified-since row needs verifiedSinceMs,
            // and the scanned row needs the caller to pass scannedAtMs.
            partner.verifiedSinceMs?.let {
                CheckRow(
                    G.PARTNER, tr("Zweryfikowany przez Acme od {0}", partnerDate(it)), c.partner
                )
            }
            scannedAtMs?.let {
                CheckRow(G.CHECK, tr("Zeskanowany na żywo · {0}", partnerDate(it)), c.cyan)
            }
            // The let block ends with a Text call, which yields Unit and is therefore never null.
            // The trailing ?: fallback runs only when certExpiresAtMs is null. The 72-hour window
            // equals 259,200,000 ms: an expiry 10 hours after nowMs gives 36,000,000, which is
            // below the limit and turns the row amber. An already expired certificate gives a
            // negative difference and also counts as soon.
            partner.certExpiresAtMs?.let { expires ->
                // Ostrzeżenie, gdy certyfikat wygasa w ciągu 72 godzin.
                val soon = expires - nowMs < 72 * 60 * 60 * 1000L
                CheckRow(
                    G.TIMER, tr("Certyfikat ważny do {0}", partnerDate(expires)),
                    if (soon) c.amber else c.inkSecondary
                )
                if (soon) {
                    // The 26 dp start padding matches CheckRow's icon column, so the warning lines
                    // up under the row text.
                    Text(
                        tr("Certyfikat wygasa {0}. Partner odnowi go, gdy jego telefon połączy się z internetem. Jeśli tego nie zrobi, znaczek zniknie.", partnerDate(expires)),
                        Modifier.padding(start = 26.dp, bottom = 6.dp),
                        style = Hop.t.bodyS,
                        color = c.amber
                    )
                }
                // The fingerprint appears only inside the certificate branch and is uppercased for
                // display; the report body uses it unchanged.
                partner.keyFingerprint?.let { CardField(tr("Odcisk klucza"), it.uppercase(), mono = true) }
                Text(
                    tr("Znaczek pochodzi z certyfikatu podpisanego przez Acme i sprawdzonego w Twoim telefonie. Żadna nazwa wpisana w HOP go nie da."),
                    style = Hop.t.bodyS,
                    color = c.inkSecondary
                )
            } ?: Text(tr("Dane z kanału ogłoszeń podpisanego przez Acme."), style = Hop.t.bodyS, color = c.inkSecondary)

            // The contact-settings row exists only when the caller supplies a callback for it.
            if (onContactSettings != null) {
                Spacer(Modifier.height(Space.s12))
                Hairline()
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .clickable(role = Role.Button) { onContactSettings() },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        tr("Ustawienia kontaktu"), Modifier.weight(1f),
                        style = Hop.t.bodyStrong, color = c.inkPrimary
                    )
                    Glyph(G.CHEVRON, c.inkSecondary, size = 18.dp)
                }
                Hairline()
            }

            Spacer(Modifier.height(Space.s16))
            // Blocked partners get neither action, since Unblock is already offered above. In the
            // direct-ad context, hiding ads runs at once and closes the card without confirmation.
            // Otherwise, blocking sets confirmBlock and goes through PartnerBlockConfirm.
            if (!blocked) {
                if (isDirect) {
                    SecondaryButton(tr("Ukryj ogłoszenia tego partnera"), { onHideAds(); onDismiss() }, Modifier.fillMaxWidth(), textColor = c.redText, borderColor = c.redText)
                } else {
                    SecondaryButton(tr("Zablokuj"), { confirmBlock = true }, Modifier.fillMaxWidth(), textColor = c.redText, borderColor = c.redText)
                }
                Spacer(Modifier.height(Space.s8))
            }

            // Zgłoszenie zawiera tylko dane partnera; bez aplikacji poczty pokazujemy arkusz zastępczy.
            val report = {
                val body = listOfNotNull(
                    tr("Identyfikator partnera: {0}", partner.partnerId),
                    tr("Nazwa: {0}", partner.displayName),
                    partner.keyFingerprint?.let { tr("Odcisk klucza: {0}", it) },
                    "",
                    tr("Opisz, co się stało (nie wklejaj haseł ani kodów):")
                ).joinToString("\n")
                if (!reportPartner(ctx, tr("Zgłoszenie partnera HOP {0}", partner.partnerId), body)) mailFallback = true
            }
            // The report body lists only the partner id, name and fingerprint (dropped when null).
            // The empty string adds a blank line before the prompt. If reportPartner returns
            // false, mailFallback replaces the card with the copy sheet.
            SecondaryButton(tr("Zgłoś nadużycie"), report, Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
            Text(
                tr("Otworzy się e-mail do support@mail.example z identyfikatorem partnera. Treść rozmów nie jest dołączana."),
                style = Hop.t.bodyS,
                color = c.inkSecondary
            )
        } }
    }

    // Dismissing the link sheet, whether after opening or on cancel, clears linkToOpen, so the
    // card reappears.
    linkToOpen?.let { url -> LinkConfirmSheet(url) { linkToOpen = null } }
    if (confirmBlock) {
        // The confirm action passes true to onBlock; clearing confirmBlock on dismiss restores the
        // card.
        PartnerBlockConfirm(partner.displayName, { onBlock(true) }, { confirmBlock = false })
    }
    // The fallback sheet receives the partner id, which it shows and copies along with the support
    // address.
    if (mailFallback) ReportFallbackSheet(partner.partnerId) { mailFallback = false }
}

/** Obrysowany przycisk linku partnera (strona / telefon); adres strony skracany w środku. */
@Composable
private fun CardLinkButton(label: String, icon: G, onClick: () -> Unit, isWebsite: Boolean = false) {
    val c = Hop.c
    // RoundedCornerShape(50) uses 50 percent corners, giving a pill shape at any height.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(shape)
            .border(c.outline, c.lineStrong, shape)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = Space.s20),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Glyph(icon, c.inkPrimary, size = 20.dp)
        Spacer(Modifier.width(8.dp))
        // Websites use a middle ellipsis, which keeps both the start and the end of a long domain
        // visible; phone numbers are cut at the end.
        Text(
            label, style = Hop.t.button, color = c.inkPrimary,
            maxLines = 1, softWrap = false,
            overflow = if (isWebsite) TextOverflow.MiddleEllipsis else TextOverflow.Ellipsis
        )
    }
}

/** Pole danych firmy: etykieta i wartość, opcjonalnie czcionką o stałej szerokości. */
@Composable
private fun CardField(label: String, value: String, mono: Boolean = false) {
    val c = Hop.c
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            label, style = Hop.t.labelS, color = c.inkSecondary
        )
        // mono switches the value to the data style used for identifiers such as the tax id and
        // the key fingerprint.
        Text(
            value, style = if (mono) Hop.t.dataMono else Hop.t.body,
            color = c.inkPrimary
        )
    }
}

/** Wiersz sekcji Weryfikacja: glif i tekst w jednym kolorze. */
@Composable
private fun CheckRow(icon: G, text: String, color: Color) {
    Row(
        Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 26 dp icon column keeps row texts aligned whatever the glyph width, and
        // matches the warning text's indent in the card.
        Box(Modifier.width(26.dp)) {
            Glyph(icon, color, size = 16.dp)
        }
        Text(text, style = Hop.t.label, color = color)
    }
}
