package app.hop.android.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * Scroll the pager one page back.
 */
suspend fun scrollToPreviousPage(pager: PagerState) {
    // Not gated here. Check OnboardingGate.canLeave first, since moving back off the name step is
    // also leaving it.
    pager.animateScrollToPage(pager.currentPage - 1)
}
