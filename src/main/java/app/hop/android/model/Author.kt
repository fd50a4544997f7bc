package app.hop.android.model

import app.hop.android.i18n.tr
import app.hop.android.partner.PartnerUi
import app.hop.core.model.SenderTrust
import app.hop.core.partner.PartnerNames
import app.hop.mesh.AuthorLabel
import java.text.Normalizer

/** Who is shown as the author of a message. */
data class Author(
    /** Nazwa pokazywana na ekranie. */
    val name: String,
    val trust: SenderTrust,
    val fingerprint: String,
    val anonymous: Boolean = false,
    /** Podszywanie: niezweryfikowany nick kolidujący z Twoim kontaktem. */
    val impersonates: String? = null,
    /** The partner this author stands for; when set, [name] is its display name. */
    val partner: PartnerUi? = null,
    /** Set only with [partner]: the saved contact name when it differs from the partner's display name. */
    val savedName: String? = null,
    /**
     * Deklarowana nazwa przypomina imię partnera ([PartnerNames.warning]),
     * ale ten autor nim nie jest.
     */
    val notPartner: Boolean = false,
    /** Imię partnera, które przypomina deklarowana nazwa. Tylko gdy [notPartner]. */
    val resemblesPartner: String? = null,
    /** Ostrzeżenie oznaczyło deklarowaną nazwę jako mimikrę ([PartnerNames.stripMimicry]). */
    val mimicry: Boolean = false,
) {
    val isContact: Boolean get() = trust.isContact
    /**
     * Only in-person verification counts as verified; a contact alone is not.
     */
    val verified: Boolean get() = trust == SenderTrust.VERIFIED_IN_PERSON

    /** Display name. Names of authors that are neither partners, contacts nor
     *  anonymous render in „typographic quotes" so a claim is visibly not a
     *  name HOP vouches for. */
    val shown: String
        get() = if (partner != null || isContact || anonymous) name else "„$name”"

    /**
     * Nota pod nagłówkiem (niezweryfikowany · ID …). Znika dla partnera
     * i dla osoby zweryfikowanej osobiście.
     */
    val unverifiedLine: String?
        get() = when {
            // A partner hides the note even when unverified, so this check must come before the
            // others.
            partner != null -> null
            verified -> null
            isContact -> tr("kontakt niezweryfikowany · ID {0}", fingerprint)
            else -> tr("niezweryfikowany · ID {0}", fingerprint)
        }

    /** Ostrzeżenie o podszywaniu (nie o poziomie zaufania). */
    val warning: String?
        get() = impersonates?.let { tr("Uwaga: to nie jest Twój kontakt {0} — inny klucz.", it) }

    companion object {
        /**
         * Builds the author from a partner binding, a contact name or the
         * claimed name. Outside the partner case, a claimed name that resembles
         * a partner name is flagged via [notPartner].
         */
        fun of(
            trust: SenderTrust,
            contactName: String?,
            claimed: String,
            fingerprint: String,
            lookalike: (String) -> String? = { null },
            partner: PartnerUi? = null,
            partnerNames: Collection<String> = emptyList(),
        ): Author =
            when {
                partner != null -> Author(
                    partner.displayName, trust, fingerprint,
                    partner = partner,
                    // The contact name is kept only when it differs from the
                    // partner's display name.
                    savedName = contactName?.takeIf {
                        // The comparison uses normalized names, so variants in case or spacing of
                        // the partner's name do not appear as a second name.
                        trust.isContact &&
                        AuthorLabel.normalized(it) != AuthorLabel.normalized(partner.displayName)
                    },
                )
                trust.isContact && contactName != null -> {
                    val resembles =
                        if (trust == SenderTrust.VERIFIED_IN_PERSON) null else lookalike(contactName)
                    Author(contactName, trust, fingerprint, impersonates = resembles)
                }
                else -> {
                    val label = claimed.trim()
                    // An empty claim or a lone "·" shows as anonymous, and the trust passed in is
                    // replaced with STRANGER.
                    if (label.isEmpty() || label == "·") {
                        Author(tr("Ukryty"), SenderTrust.STRANGER, fingerprint, anonymous = true)
                    } else {
                        // Any non-partner without a contact name is treated as STRANGER, whatever
                        // trust was passed.
                        Author(label, SenderTrust.STRANGER, fingerprint, impersonates = lookalike(label))
                    }
                }
            }.let { author ->
                // A claim resembling a partner name marks the author as not that
                // partner. With mimicry, a shown name equal to the claim is
                // replaced by the claim without mimicry (or "Ukryty" when
                // nothing is left). Partners are never flagged.
                val claim = claimed.trim().takeIf { partner == null && it.isNotEmpty() && it != "·" }
                // The check is keyed on the claim, not the shown name. A contact is flagged too,
                // but keeps its contact name because only a name equal to the claim is replaced.
                claim?.let { PartnerNames.warning(it, partnerNames) }?.let { warning ->
                    author.copy(
                        name = if (warning.mimicry && author.name.trim() == claim)
                            PartnerNames.stripMimicry(claim).ifEmpty { tr("Ukryty") }
                        else author.name,
                        notPartner = true,
                        resemblesPartner = warning.resembles,
                        mimicry = warning.mimicry,
                    )
                } ?: author
            }

        // One comparison rule for names: trimmed, lower-cased, without diacritics.
        fun fold(name: String): String =
            Normalizer.normalize(name.trim().lowercase(), Normalizer.Form.NFD).replace(DIACRITICS, "")

        /**
         * \p{Mn} matches the combining marks NFD splits off. "Zażółć" folds to "zazołc", because ł
         * has no decomposition.
         */
        private val DIACRITICS = "\\p{Mn}+".toRegex()
    }
}
