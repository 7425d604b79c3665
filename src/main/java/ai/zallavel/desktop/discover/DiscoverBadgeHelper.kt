package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus

/** Shared badge eligibility and status for Discover items. */
object DiscoverBadgeHelper {
    /**
     * True when any one signal holds; statusForBadge then picks which status to show.
     */
    fun shouldShowBadge(
        isInPlex: Boolean,
        existingItem: WatchlistItem?,
        isSearching: Boolean,
        unmatchableItem: WatchlistItem? = null,
    ): Boolean = isInPlex || existingItem != null || isSearching || unmatchableItem != null

    fun statusForBadge(
        isInPlex: Boolean,
        existingItem: WatchlistItem?,
        unmatchableItem: WatchlistItem? = null,
    ): WatchlistStatus =
        when {
            // Unavailable and unmatchable on an existing item take priority over isInPlex, so a
            // Plex match never hides them.
            existingItem?.status == WatchlistStatus.unavailable -> WatchlistStatus.unavailable
            existingItem?.status == WatchlistStatus.unmatchable -> WatchlistStatus.unmatchable
            // The separate unmatchable item only counts when there is no existing item.
            existingItem == null && unmatchableItem != null -> WatchlistStatus.unmatchable
            isInPlex -> WatchlistStatus.organized
            existingItem != null -> existingItem.status
            else -> WatchlistStatus.watchlist
        }
}
