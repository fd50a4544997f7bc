package app.hop.android.ui

import app.hop.android.InternetMode

/** What onboarding hands back: the chosen name, whether it differs from
 * the seeded one, and the Internet mode to adopt. */
data class OnboardingResult(
    val name: String,
    val nameChanged: Boolean,
    val internetMode: InternetMode,
)
