package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.core.pipeline.watchlist.loadItems

/**
 * Returns loadItems' result unchanged. It must run inside a coroutine.
 */
internal suspend fun reloadWatchlistItems(service: WatchlistService) = service.loadItems()
