package app.hop.android.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * Take the reader to the name step.
 */
suspend fun scrollToNameStep(pager: PagerState) {
    // This is the page OnboardingGate.backTo returns for pages past NAME_STEP with a blank name.
    pager.animateScrollToPage(OnboardingGate.NAME_STEP)
}
