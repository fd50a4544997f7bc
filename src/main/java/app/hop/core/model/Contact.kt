package app.hop.core.model

data class Contact(
    val profile: PublicProfile,
    val trust: ContactTrust,
    val addedAt: Long,
    val blocked: Boolean = false,
    /** The local owner's private nickname for this contact. */
    val localAlias: String? = null,
) {
    /**
     * Read from the profile, so it can't drift from it.
     */
    val userId: NodeId get() = profile.userId
}
