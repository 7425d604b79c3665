package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.PopularCategory

/**
 * `DiscoverRows`' body that loads popular content for [category].
 */
class DiscoverRowsPopularLoader(private val searchService: DiscoverSearchService, private val category: PopularCategory) {
	suspend fun load() {
		// Trending content is not reloaded here; only this category's popular content is.
		searchService.loadPopularContent(category)
	}
}
