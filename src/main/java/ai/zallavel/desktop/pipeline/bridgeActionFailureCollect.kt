package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.desktop.shell.MainWindowBanners

/**
 * Suspends until the flow completes, so run it in its own coroutine.
 */
suspend fun bridgeActionFailureCollect(watchlist: WatchlistService, banners: MainWindowBanners) =
    watchlist.actionFailureFlow.collect(BridgeActionFailureCollector(banners))
