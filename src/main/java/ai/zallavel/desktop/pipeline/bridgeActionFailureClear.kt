package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.watchlist.WatchlistService
import ai.zallavel.desktop.shell.MainWindowBanners
import androidx.compose.runtime.snapshotFlow

/**
 * snapshotFlow emits first; an empty banner then clears the service's failure immediately.
 */
suspend fun bridgeActionFailureClear(banners: MainWindowBanners, watchlist: WatchlistService) =
    snapshotFlow { banners.actionFailure }.collect(BridgeActionFailureClearCollector(watchlist))
