package ai.zallavel.desktop.discover

/**
 * `DiscoverRows`' body that loads trending content.
 */
class DiscoverRowsTrendingLoader(private val searchService: DiscoverSearchService) {
	suspend fun load() {
		// Popular content is left untouched; only the trending load runs.
		searchService.loadTrendingContent()
	}
}
