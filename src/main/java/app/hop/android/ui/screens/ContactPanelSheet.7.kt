/*
 * Builds the body sections of a contact's panel sheet from the app state, the contact's ContactUi
 * record and a ContactPanel.Model: detail rows, a one-line network summary, verification checks
 * and privacy toggles. The model decides which optional rows appear, and ContactUi supplies their
 * values. Toggles only pass the new value to caller-supplied callbacks and change no state here.
 * All text goes through tr, and dates use the locale named by I18n.lang.
 */
package app.hop.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.hop.android.i18n.I18n
import app.hop.android.i18n.tr
import app.hop.android.model.ContactUi
import app.hop.android.model.HopUiState
import app.hop.android.model.LinkKind
import app.hop.android.ui.components.G
import app.hop.android.ui.components.TextAction
import app.hop.android.ui.theme.Hop
import app.hop.android.verify.ContactPanel
import app.hop.core.model.NodeId
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun ColumnScope.Details(state: HopUiState, ui: ContactUi, model: ContactPanel.Model) {
    // The nickname row shows only in EDITABLE mode, with an emphasised placeholder when no
    // nickname is set; NEEDS_VERIFICATION instead adds an explanatory row after the network facts.
    if (model.nickname == ContactPanel.Nickname.EDITABLE) {
        DetailRow(tr("Pseudonim"), ui.nickname ?: tr("brak"), em = ui.nickname == null)
    }
    // Both the full name and the self-given profile name are shown only when the model marks names
    // as trusted.
    if (model.trustedNames) {
        ui.fullName?.let { DetailRow(tr("Imię i nazwisko (widoczne tylko dla zweryfikowanych)"), it) }
        if (ui.claimsName) DetailRow(tr("Nazwa, którą sam(a) podaje"), ui.profileName)
    }
    ui.status?.let { DetailRow(tr("Status"), "„$it”") }

    // A key that fails to parse as a NodeId yields null here, so the ID row is left out instead of
    // the sheet failing.
    val fingerprint = runCatching { NodeId.fromHex(ui.key).fingerprint() }.getOrNull()
    if (fingerprint != null) DetailRow("ID", fingerprint, mono = true)

    DetailRow(tr("Sieć"), networkFacts(state, ui))
    if (model.nickname == ContactPanel.Nickname.NEEDS_VERIFICATION) {
        DetailRow(tr("Pseudonim"), tr("Pseudonim możesz nadać po weryfikacji tej osoby kodem QR."), em = true)
    }
}

/**
 * Everything the network says about the contact — online or how far, the radio
 * link it was heard over, and last contact.
 */
@Composable
private fun networkFacts(state: HopUiState, ui: ContactUi): String {
    // The contact's ring entry may be absent; then link kinds and last contact are left out.
    val node = state.ring.firstOrNull { it.key == ui.key }
    val parts = mutableListOf<String>()

    // Online takes precedence even if hops is known. Null hops means out of reach, 1 means
    // adjacent, and, e.g., hops 3 fills "{0} hop" with 3.
    parts += when {
        ui.online -> tr("online przez internet")
        ui.hops == null -> tr("poza zasięgiem · poczeka")
        ui.hops == 1 -> tr("obok")
        else -> tr("{0} hop", ui.hops)
    }

    val viaBy = node?.firstHop.orEmpty()
    if (ui.hops != null && viaBy.isNotEmpty()) {
        // Names follow LinkKind declaration order, not the order held in firstHop.
        val names = LinkKind.entries.filter { it in viaBy }.joinToString(" + ") { linkName(it) }
        // For an offline contact two or more hops away, firstHop covers only the first link, so it
        // is labelled as the first step.
        parts += if (ui.hops > 1 && !ui.online) tr("pierwszy krok: {0}", names) else names
    }

    // nowSec is scaled to milliseconds to match lastSeenMs; a null label adds nothing.
    lastSeenLabel(state.nowSec * 1000, node?.lastSeenMs)?.let { parts += it }
    return parts.joinToString("  ·  ")
}

/**
 * Returns null when the contact has no verification time; otherwise a medium-length date.
 */
private fun verifiedDate(contact: ContactUi): String? =
    contact.verifiedAtMs?.let {
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(I18n.lang)).format(Date(it))
    }

@Composable
private fun Verification(model: ContactPanel.Model, ui: ContactUi) {
    val c = Hop.c
    val date = verifiedDate(ui)
    CheckLine(if (date != null) tr("Zweryfikowano na żywo · {0}", date) else tr("Zweryfikowano na żywo"), c.cyan, G.CHECK)
    // Null adds no line, true shows a confirmation, false shows a waiting line.
    model.confirmedByThem?.let { if (it) {
        CheckLine(tr("Potwierdził(a) znajomość po swojej stronie"), c.cyan, G.CHECK)
    } else {
        CheckLine(tr("Czeka na potwierdzenie po jej/jego stronie"), c.inkSecondary, G.WAITING)
    }}
    if (model.seesYourFullName) {
        CheckLine(tr("Widzi Twoje imię i nazwisko"), c.inkSecondary, G.LOCK)
    }
}

@Composable
private fun Privacy(ui: ContactUi, model: ContactPanel.Model, onSetHidePeer: (Boolean) -> Unit, onSetHidePublic: (Boolean) -> Unit) {
    val c = Hop.c
    when (val hide = model.hide) {
        is ContactPanel.Hide.PerPerson -> {
            ToggleLine(tr("Ukryj się przed tą osobą"), hide.on, onSetHidePeer)
            if (hide.on && !hide.active) {
                // Hiding from one person only takes effect while hidden from strangers;
                // say so and offer to turn that on.
                Text(tr("Działa tylko, gdy ukrywasz się przed obcymi"), style = Hop.t.bodyStrong, color = c.amber)
                // This only asks to enable hiding from strangers; the per-person setting stays as
                // it is.
                TextAction(tr("Włącz też ukrywanie przed obcymi"), { onSetHidePublic(true) }, color = c.cyan)
            }
            Note(tr("Ta osoba zobaczy Cię jak obcy — szarą kropkę bez imienia — i przestanie dostawać prywatnie Twoją kartę, zmiany imienia i statusu oraz Twoje imię i nazwisko."))
            Note(tr("Gdy do niej napiszesz, wiadomość niesie Twoją kartę z imieniem i statusem — zobaczy je."))
            Note(tr("Jeśli ta osoba ma Cię u siebie w znajomych, zachowa ostatnie imię i status, które zna."))
            // The SOS note is shown only for verified contacts.
            if (ui.verified) Note(tr("Nie dostanie też prywatnie Twojego SOS (z imieniem i pozycją) — najwyżej alarm do wszystkich w pobliżu."))
        }
        is ContactPanel.Hide.StrangersOnly -> {
            ToggleLine(tr("Ukryj mnie przed obcymi"), hide.on, onSetHidePublic)
            Note(tr("Przez radio nie da się ukryć przed jedną obcą osobą — ukryjesz się przed wszystkimi obcymi; zobaczą Cię jako szarą kropkę bez imienia."))
            if (ui.blocked) Note(tr("Zablokowana osoba nie dostaje Twojej karty prywatnie."))
        }
    }
}
