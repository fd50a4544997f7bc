package app.hop.android.voice

/**
 * The in-progress room the host is configuring.
 */
data class RoomDraft(
    val name: String = "",
    val mode: Int = 0,
    val passwordOn: Boolean = false,
    val password: String = "",
    val shareLocation: Boolean = true,
    val languageFrom: String? = null,
    val languageTo: String? = null,
    val description: String = "",
    val maxPeople: Int = DEFAULT_BROADCAST,
    val link: LinkChoice = LinkChoice.AUTO,
    val hotspotInNearby: Boolean = false,
) {
    /** Default headcounts by mode; a new draft is a broadcast room. */
    companion object {
        const val DEFAULT_PTT = 15
        const val DEFAULT_BROADCAST = 50
    }

    /** Redacts the password so it never ends up in a log line. */
    override fun toString(): String =
        "RoomDraft(name=$name, mode=$mode, password=${if (passwordOn) "…" else "off"}, " +
            "location=$shareLocation, max=$maxPeople, link=$link)"
}
