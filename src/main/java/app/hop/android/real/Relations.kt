package app.hop.android.real

import app.hop.core.model.SenderTrust
import app.hop.core.model.StrangerPolicy

/**
 * The pure "who counts as what" rules. Each takes the raw key sets plus the caller's policy and
 * answers one question.
 */
object Relations {
    /** Everyone we verified, accepted or wrote to. */
    fun related(verified: Set<String>, accepted: Set<String>, wroteTo: Set<String>): Set<String> =
        verified + accepted + wroteTo

    /** [related] minus blocked and hidden-from keys. */
    fun friends(
        verified: Set<String>, accepted: Set<String>, wroteTo: Set<String>,
        blocked: Set<String> = emptySet(), hiddenFrom: Set<String> = emptySet(),
    ): Set<String> = related(verified, accepted, wroteTo) - blocked - hiddenFrom

    /**
     * Only a key that is related and not blocked can be hidden from. The hiddenFrom set is not
     * consulted, so a key already hidden from still returns true.
     */
    fun canHideFrom(
        key: String, verified: Set<String>, accepted: Set<String>, wroteTo: Set<String>, blocked: Set<String>,
    ): Boolean = key !in blocked && key in related(verified, accepted, wroteTo)

    /**
     * Only verified keys get presence. Keys we merely accepted or wrote to are left out.
     */
    fun presenceTargets(verified: Set<String>, blocked: Set<String>, hiddenFrom: Set<String>): Set<String> =
        verified - blocked - hiddenFrom
    /** Verified⋂Mutual ∖ Blocked ∖ Hidden, computed from explicit inputs. */
    fun fullNameTargets(
        verified: Set<String>, mutual: Set<String>, blocked: Set<String>, hiddenFrom: Set<String>,
    ): Set<String> = (verified intersect mutual) - blocked - hiddenFrom

    /** Whether a private message from [key] is accepted: never when blocked, always when related, otherwise unless the policy blocks strangers. */
    fun acceptPrivate(
        key: String, blocked: Set<String>, verified: Set<String>, accepted: Set<String>,
        wroteTo: Set<String>, policy: StrangerPolicy,
    ): Boolean = when {
        // Blocked is checked first, so a blocked key is refused even if it is also verified,
        // accepted or written to.
        key in blocked -> false
        // Having written to a key is enough. Its replies pass even under StrangerPolicy.BLOCK.
        key in verified || key in accepted || key in wroteTo -> true
        else -> policy != StrangerPolicy.BLOCK
    }

    /** Trust label from the three sets. */
    fun trust(key: String, verified: Set<String>, accepted: Set<String>, blocked: Set<String>): SenderTrust = when {
        // Blocked wins over verified, so a blocked verified key is labelled STRANGER. Keys we only
        // wrote to are also STRANGER.
        key in blocked -> SenderTrust.STRANGER
        key in verified -> SenderTrust.VERIFIED_IN_PERSON
        key in accepted -> SenderTrust.CONTACT
        else -> SenderTrust.STRANGER
    }

    /** Every verified peer (plus pastes, if opted in), minus blocked and hidden. */
    fun sosRecipients(
        verified: Set<String>, pasted: Set<String>, blocked: Set<String>,
        includePasted: Boolean, hiddenFrom: Set<String> = emptySet(),
    ): Set<String> = ((if (includePasted) verified + pasted else verified) - blocked - hiddenFrom)

    /** True only for an unknown key under the CONTACT_REQUESTS policy. */
    fun isRequest(
        key: String, verified: Set<String>, accepted: Set<String>, wroteTo: Set<String>, policy: StrangerPolicy,
    ): Boolean = policy == StrangerPolicy.CONTACT_REQUESTS && key !in verified && key !in accepted && key !in wroteTo
}
