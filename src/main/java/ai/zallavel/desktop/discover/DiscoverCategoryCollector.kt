package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.PopularCategory
import kotlinx.coroutines.flow.FlowCollector

/**
 * `DiscoverView`'s popular-category collector. Reloads popular content for each
 * emitted category.
 */
class DiscoverCategoryCollector(private val searchService: DiscoverSearchService) : FlowCollector<PopularCategory> {
	override suspend fun emit(it: PopularCategory) {
		// The next category is not collected until this load returns.
		searchService.loadPopularContent(it)
	}
}
