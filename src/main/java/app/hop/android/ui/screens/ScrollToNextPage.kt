package app.hop.android.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * Scroll the pager one page ahead. Going back is [scrollToPreviousPage].
 */
suspend fun scrollToNextPage(pager: PagerState) {
    // Not gated here. Callers check OnboardingGate.canLeave so a blank name stays on NAME_STEP.
    pager.animateScrollToPage(pager.currentPage + 1)
}
