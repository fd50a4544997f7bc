package app.hop.core.model

/** Trust level of a sender; every level above [STRANGER] counts as a contact. */
enum class SenderTrust {
    STRANGER,
    CONTACT,
    VERIFIED_IN_PERSON;

    /**
     * Any level added after STRANGER automatically counts as a contact.
     */
    val isContact: Boolean get() = this != STRANGER
}
