package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist

/**
 * Always passes true as removeFromWatchlist's second argument. It must run inside a coroutine.
 */
internal suspend fun removeItemFromWatchlist(
    service: WatchlistService,
    item: WatchlistItem
) = service.removeFromWatchlist(item, true)
