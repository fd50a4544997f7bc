package app.hop.android.verify

/**
 * The contact panel as a pure model: each column is derived from the
 * contact's trust and block state, so the composable only renders what
 * [of] decides and owns none of the branching.
 */
object ContactPanel {
    /** The contact state the panel is built from. */
    data class Input(
        val verified: Boolean,
        val isContact: Boolean,
        val friend: Boolean,
        val blocked: Boolean,
        val hiddenFrom: Boolean,
        val mutual: Boolean,
        val hasConversation: Boolean,
        val hidingFromStrangers: Boolean,
        val selfHasFullName: Boolean,
    )

    /** The trust level; `verified` wins over being a saved contact. */
    enum class Trust { STRANGER, CONTACT, VERIFIED }

    /** Nickname editing: none while blocked, editable once verified. */
    enum class Nickname { EDITABLE, NEEDS_VERIFICATION, NONE }

    /**
     * Location hiding: per-person for friends who aren't blocked, otherwise
     * only the hide-from-strangers state.
     */
    sealed interface Hide {
        /**
         * on is whether this person is hidden from; active mirrors hide-from-strangers.
         */
        data class PerPerson(val on: Boolean, val active: Boolean) : Hide
        data class StrangersOnly(val on: Boolean) : Hide
    }

    /**
     * Every destructive action the panel can offer, gated by state: Block
     * appears only while not blocked, Unblock otherwise; Unverify only while
     * verified; Remove-contact only while saved; Delete-chat only while a
     * chat exists.
     */
    enum class Action { BLOCK, UNBLOCK, UNVERIFY, REMOVE_CONTACT, DELETE_CHAT }

    data class Model(
        val trust: Trust,
        val trustedNames: Boolean,
        val nickname: Nickname,
        val verifyLive: Boolean,
        val confirmedByThem: Boolean?,
        val hide: Hide,
        val seesYourFullName: Boolean,
        val actions: List<Action>,
        /** "Share my location with this contact" — saved contacts that aren't blocked. */
        val nearbyToggle: Boolean = false,
    )

    /**
     * confirmedByThem is null, not false, whenever the contact isn't trusted.
     */
    fun of(i: Input): Model {
        val trust = when {
            // Verified wins even when the person isn't a saved contact.
            i.verified -> Trust.VERIFIED
            i.isContact -> Trust.CONTACT
            else -> Trust.STRANGER
        }
        /**
         * A blocked verified contact keeps Trust.VERIFIED but is not trusted, so trusted names,
         * confirmedByThem and seesYourFullName all drop while blocked.
         */
        val trusted = i.verified && !i.blocked
        return Model(
            trust = trust,
            trustedNames = trusted,
            nickname = when {
                // Blocked is checked before verified, so a blocked verified contact gets NONE
                // rather than EDITABLE.
                i.blocked -> Nickname.NONE
                i.verified -> Nickname.EDITABLE
                else -> Nickname.NEEDS_VERIFICATION
            },
            verifyLive = !i.verified && !i.blocked,
            confirmedByThem = if (trusted) i.mutual else null,
            hide =
                if (i.friend && !i.blocked) Hide.PerPerson(i.hiddenFrom, i.hidingFromStrangers)
                else Hide.StrangersOnly(i.hidingFromStrangers),
            seesYourFullName = trusted && i.mutual && i.selfHasFullName && !i.hiddenFrom,
            actions = buildList {
                // Exactly one of Block or Unblock is always added first, so the list is never
                // empty; the rest follow in a fixed order.
                add(if (i.blocked) Action.UNBLOCK else Action.BLOCK)
                if (i.verified) add(Action.UNVERIFY)
                if (i.isContact) add(Action.REMOVE_CONTACT)
                if (i.hasConversation) add(Action.DELETE_CHAT)
            },
            nearbyToggle = i.isContact && !i.blocked,
        )
    }

    /**
     * True when hiding is being turned on while strangers are not yet
     * hidden from.
     */
    fun hideNeedsStrangersToo(turningOn: Boolean, hidingFromStrangers: Boolean): Boolean =
        turningOn && !hidingFromStrangers
}
