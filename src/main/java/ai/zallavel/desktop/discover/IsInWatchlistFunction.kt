package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.tmdb.TMDBSearchResult
import androidx.compose.runtime.State

private class IsInWatchlistFunction(
    private val watchlistItems: State<List<WatchlistItem>>,
) : (TMDBSearchResult) -> Boolean {
    /**
     * Holds the State itself rather than a copied list, so each call works on whatever the State
     * holds when invoked.
     */
    override fun invoke(result: TMDBSearchResult): Boolean = isInWatchlist(watchlistItems, result)
}
