package ai.zallavel.desktop.discover

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.core.pipeline.TMDbMediaType
import ai.zallavel.core.pipeline.watchlist.addToWatchlist
import ai.zallavel.core.pipeline.watchlist.hasAnyServerEnabled
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LoadingView() {
    Column(
        modifier = Modifier.fillMaxWidth().height(DiscoverTokens.Dimension.d520),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DiscoverSpinner(strokeWidth = 1.5f)
        Text(
            text = "Searching TMDb...",
            style = MacType.body,
            color = Mac.colors.secondaryText,
        )
    }
}

/**
 * Results already in the watchlist are skipped. The add runs in a coroutine on scope, so this
 * returns before the item is stored.
 */
fun addToWatchlist(result: TMDBSearchResult, isInWatchlist: Boolean, scope: CoroutineScope) {
    if (isInWatchlist) return
    val service = PipelineUi.watchlistService
    if (!service.hasAnyServerEnabled) {
        // Nothing can store the item; only report it.
        scope.launch {
            AppLogger.warning("Cannot add to watchlist: No media servers configured")
        }
        return
    }
    scope.launch {
        // A year that is missing or not a plain integer string is sent as null rather than
        // stopping the add.
        service.addToWatchlist(
            id = result.id,
            title = result.title,
            year = result.year?.toIntOrNull(),
            posterPath = result.posterPath,
            overview = result.overview,
            mediaType = result.watchlistMediaType,
            unreleased = result.isUnreleased,
            originalLanguage = result.originalLanguage,
        )
    }
}

/** Filters a TMDB result list by media type and region. */
internal fun discoverSearchResults(
    results: List<TMDBSearchResult>,
    mediaType: TMDbMediaType,
    region: DiscoverRegion,
): List<TMDBSearchResult> = results.filter { result ->
    val matchesType = when (mediaType) {
        // With all, the type check is skipped, so a result with any mediaType value still passes
        // if its region matches.
        TMDbMediaType.all -> true
        // Type matching compares the raw mediaType string exactly, case included.
        TMDbMediaType.movie -> result.mediaType == "movie"
        TMDbMediaType.tv -> result.mediaType == "tv"
    }
    // A result is kept only when both checks pass; input order is preserved.
    matchesType && region.matches(result)
}
