package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.tmdb.TMDBSearchResult
import androidx.compose.runtime.State

/**
 * `DiscoverView`'s watchlist membership check; forwards to [isInWatchlist].
 */
class WatchlistMembershipCheck(
	private val watchlistItems: State<List<WatchlistItem>>,
) : (TMDBSearchResult) -> Boolean {
	/**
	 * Passes the State holder, not a list snapshot, so each call can see later updates.
	 */
	override fun invoke(result: TMDBSearchResult): Boolean = isInWatchlist(
		watchlistItems = watchlistItems,
		result = result,
	)
}
