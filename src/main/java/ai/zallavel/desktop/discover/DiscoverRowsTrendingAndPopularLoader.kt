package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.PopularCategory

/**
 * `DiscoverRows`' body that loads trending content and then popular content for
 * [category].
 */
class DiscoverRowsTrendingAndPopularLoader(private val searchService: DiscoverSearchService, private val category: PopularCategory) {
	suspend fun load() {
		// Trending finishes before popular starts; if it throws, popular content is not loaded.
		searchService.loadTrendingContent()
		searchService.loadPopularContent(category)
	}
}
