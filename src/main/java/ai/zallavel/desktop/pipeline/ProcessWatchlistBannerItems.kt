package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.processNewItems

/** Hands the items still in watchlist status to the service's new-item processing. */
suspend fun processWatchlistBannerItems(watchlist: WatchlistService) {
  // Only items still in watchlist status are passed on; the list may be empty.
  processNewItems(watchlist, watchlist.items.filter { it.status == WatchlistStatus.watchlist })
}
