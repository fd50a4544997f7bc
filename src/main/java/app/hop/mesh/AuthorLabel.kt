package app.hop.mesh

import app.hop.core.model.NodeId
import app.hop.core.model.SenderTrust
import app.hop.core.partner.PartnerCert
import app.hop.core.partner.PartnerNames

/**
 * The rendering of "who sent this?".
 *
 * A sender's self-chosen display name is always kept apart from an independently verified
 * identity.
 */
object AuthorLabel {

    enum class Kind { VERIFIED, CONTACT_UNVERIFIED, STRANGER, HIDDEN, PARTNER }

    data class Label(
        val kind: Kind,
        val name: String,
        val claimedName: String?,
        val impersonates: String?,
        val fingerprint: String,
        /** Set for [Kind.PARTNER] — the partner's cert. */
        val partner: PartnerCert? = null,
        /** The user's own saved nickname in partner context, when it differs from the partner's name. */
        val savedName: String? = null,
        /** The sender's claimed name resembles a partner's name. */
        val notPartnerWarning: Boolean = false,
        /** The partner name the sender resembles. */
        val resemblesPartner: String? = null,
        /** Whether that resemblance also shows name-styling mimicry. */
        val mimicry: Boolean = false,
    )

    /**
     * @param claimedName the sender's public display name (used for unverified senders). For a
     *   contact the local saved nickname ([savedName]) is preferred.
     * @param verifiedNames the names held by verified contacts, used only for "resembles a
     *   contact" detection.
     * @param partner a partner cert identifying the sender, if one is known. A partner sender gets
     *   its own presentation, bound to the [fingerprint].
     */
    fun of(
        sender: NodeId,
        trust: SenderTrust,
        savedName: String?,
        claimedName: String?,
        verifiedNames: Collection<String>,
        partner: PartnerCert? = null,
        /** Names of current partners, for mimicry detection on non-partner senders only. */
        partnerNames: Collection<String> = emptyList(),
    ): Label {
        /**
         * Blank or whitespace-only names become null, so "   " counts as no name and a stranger is
         * shown HIDDEN.
         */
        val claimed = claimedName?.trim()?.takeIf { it.isNotEmpty() }
        val fp = sender.fingerprint()

        // Partner first; the user's own nickname is only kept for a contact and when it differs
        // from the partner's name.
        if (partner != null) {
            // The nickname survives only for a contact and only when it differs after normalizing,
            // so "Ann " against "ann" is dropped as a duplicate.
            val partnerSaved = savedName?.takeIf {
                trust.isContact &&
                    normalized(it) != normalized(partner.displayName)
            }
            return Label(
                kind = Kind.PARTNER,
                name = partner.displayName,
                claimedName = null,
                impersonates = null,
                fingerprint = fp,
                partner = partner,
                savedName = partnerSaved,
                notPartnerWarning = false,
                resemblesPartner = null,
                mimicry = false,
            )
        }

        val verifiedNormalized = verifiedNames.map { normalized(it) }.toSet()
        /**
         * Returns the verified contact's own spelling, not the candidate's; the first matching
         * candidate wins.
         */
        fun lookalike(vararg candidates: String?): String? {
            val hit = candidates.filterNotNull().firstOrNull { normalized(it) in verifiedNormalized } ?: return null
            // Cannot throw, because hit matched verifiedNormalized, which was built from these same names.
            return verifiedNames.first { normalized(it) == normalized(hit) }
        }

        /**
         * This is a var because the mimicry check below may replace fields, for every kind except
         * PARTNER.
         */
        var label: Label = when (trust) {
            SenderTrust.VERIFIED_IN_PERSON -> {
                val shownName = savedName ?: claimed ?: fp
                // The claimed name becomes an alternate only when it differs from the shown name;
                // if shownName came from claimed, alt is null.
                val alt = if (claimed != null && normalized(claimed) != normalized(shownName) && claimed != "·") claimed else null
                Label(Kind.VERIFIED, shownName, alt, null, fp)
            }
            SenderTrust.CONTACT -> {
                val shownName = savedName ?: claimed ?: fp
                val alt = if (claimed != null && normalized(claimed) != normalized(shownName) && claimed != "·") claimed else null
                // Both the shown name and the alternate are checked against verified names.
                Label(Kind.CONTACT_UNVERIFIED, shownName, alt, lookalike(shownName, alt), fp)
            }
            SenderTrust.STRANGER -> {
                // The "·" placeholder is treated the same as no name.
                if (claimed == null || claimed == "·") {
                    Label(Kind.HIDDEN, "·", null, null, fp)
                } else {
                    Label(Kind.STRANGER, claimed, null, lookalike(claimed), fp)
                }
            }
        }

        // Mimicry guidance for a claimed name; it never changes the trust kind.
        if (claimed != null && claimed != "·") {
            // This also runs for verified senders; only partners, which returned earlier, skip it.
            PartnerNames.warning(claimed, partnerNames)?.let { w ->
                label = label.copy(
                    notPartnerWarning = true,
                    resemblesPartner = w.resembles,
                    mimicry = w.mimicry,
                    // Show the stripped claimed name; a saved nickname stays as it is.
                    name = shown(w, claimed, fp, label.name),
                    claimedName = label.claimedName?.let { shown(w, claimed, fp, it) },
                )
            }
        }
        return label
    }

    /** When mimicry was detected, a name identical to the claimed name is stripped, falling back to the fingerprint. */
    private fun shown(w: PartnerNames.Warning, claimed: String, fp: String, current: String): String =
        if (w.mimicry && current == claimed) PartnerNames.stripMimicry(current).ifEmpty { fp } else current

    /** Lowercased, whitespace-collapsed name. */
    fun normalized(name: String): String =
        name.trim().lowercase().split(Regex("\\s+")).joinToString(" ")
}
