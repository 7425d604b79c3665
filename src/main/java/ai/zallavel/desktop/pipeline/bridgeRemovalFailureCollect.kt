package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.desktop.shell.MainWindowBanners

/**
 * Service-to-banner direction; bridgeRemovalFailureClear handles the reverse, clear-only
 * direction.
 */
suspend fun bridgeRemovalFailureCollect(watchlist: WatchlistService, banners: MainWindowBanners) =
    watchlist.removalFailureFlow.collect(BridgeRemovalFailureCollector(banners))
