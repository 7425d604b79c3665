package ai.zallavel.desktop

import ai.zallavel.core.pipeline.watchlist.checkForWatchlistUpdates
import ai.zallavel.desktop.pipeline.PipelineUi

/**
 * The window gained focus: check now for watchlist updates instead of
 * waiting for the next periodic run.
 */
internal suspend fun refreshOnFocus() {
    // Runs on every focus gain, so each refocus starts its own check.
    PipelineUi.watchlistService.checkForWatchlistUpdates()
}
