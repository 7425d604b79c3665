package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Item content of the poster row: renders the result at the given index as a [DiscoverResultCard] of the row's
 * card width.
 */
private class DiscoverPosterRowItem(
    private val items: List<Any?>,
    private val isInWatchlist: (TMDBSearchResult) -> Boolean,
    private val onTap: (TMDBSearchResult) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as TMDBSearchResult  // the item list is untyped
        // The click lambda is remembered per onTap and item, so the card gets the same instance
        // across recompositions until either changes.
        DiscoverResultCard(item, inWatchlist = isInWatchlist(item),
            onClick = remember(onTap, item) { { onTap(item) } }, modifier = Modifier.width(DiscoverTokens.PosterRow.cardWidth))
    }
}
