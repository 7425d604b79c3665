package ai.zallavel.desktop.pipeline

import ai.zallavel.core.pipeline.watchlist.WatchlistService
import kotlinx.coroutines.flow.FlowCollector

// Clears the service's failure once the banner has been cleared.
internal class BridgeActionFailureClearCollector(private val watchlist: WatchlistService) : FlowCollector<String?> {
    /**
     * Non-null banner text is never written back to the service.
     */
    override suspend fun emit(value: String?) { if (value == null) watchlist.setActionFailure(null) }
}
