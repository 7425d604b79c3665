package ai.zallavel.desktop.plan

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scroll the sign-in card into view. */
suspend fun bringSignInCardIntoView(signInCard: BringIntoViewRequester) {
    // Suspends until the scroll request completes, so call it from a coroutine.
    signInCard.bringIntoView()
}
