package ai.zallavel.desktop.hub

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToMatchItem(
    private val state: LazyListState,
    private val next: Int,
) {
    /**
     * Suspends until the animated scroll ends, so it must run in a coroutine.
     */
    suspend operator fun invoke() {
        state.animateScrollToItem(index = next)
    }
}
