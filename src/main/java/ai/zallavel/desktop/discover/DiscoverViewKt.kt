package ai.zallavel.desktop.discover

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.pipeline.PopularCategory
import ai.zallavel.desktop.pipeline.PipelineUi

// Status line based on the oldest cached category age, in hours.
internal fun cacheStatusText(): String? {
    val stats = PipelineUi.tmdbContentCache.getCacheStats()
    if (stats.allCategoriesCached) {
        // The largest age wins, so the status reflects the stalest category; null ages are
        // dropped.
        val oldestAge = listOfNotNull(
            stats.trendingTodayAge,
            stats.trendingWeekAge,
            stats.popularStreamingAge,
            stats.popularOnTVAge,
            stats.popularInTheatersAge,
        ).maxOrNull()
        if (oldestAge != null) {
            // toInt truncates, so ages 0.4 and 5.7 give "Updated 5h ago".
            return if (oldestAge < 1.0) "Just updated" else "Updated ${oldestAge.toInt()}h ago"
        }
    }
    // Null whenever any category is uncached or no age is known.
    return null
}

/**
 * Force-refresh content (clear cache + reload trending + re-query popular category).
 */
suspend fun forceRefreshContent(searchService: DiscoverSearchService, category: PopularCategory) {
    PipelineUi.tmdbContentCache.clearAllCache()
    searchService.loadTrendingContent()
    // Re-discover the current popular category
    searchService.loadPopularContent(category)
    AppLogger.info("Content manually refreshed")
}
