package app.hop.android.ui.screens

/**
 * The pure rules of onboarding pager navigation, kept free of Compose and of the pager itself.
 */
object OnboardingGate {
    /** The page a nameless phone is held on. */
    const val NAME_STEP: Int = 5

    /** Whether the pager may move away from [page]; the name step holds while [name] is blank. */
    fun canLeave(page: Int, name: String): Boolean = page != NAME_STEP || name.isNotBlank()

    /** Whether swiping is allowed; follows the same rule as [canLeave]. */
    fun swipeEnabled(page: Int, name: String): Boolean = canLeave(page, name)

    /**
     * The page to send the reader back to when they are past the name step with a blank name;
     * `null` leaves the pager alone.
     */
    fun backTo(page: Int, name: String): Int? = if (page > NAME_STEP && name.isBlank()) NAME_STEP else null
}
