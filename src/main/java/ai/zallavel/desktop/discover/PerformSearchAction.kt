package ai.zallavel.desktop.discover

import ai.zallavel.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope

/**
 * `DiscoverView`'s search action; forwards to [performSearch].
 */
class PerformSearchAction(
	private val state: DiscoverState,
	private val scope: CoroutineScope,
	private val searchService: DiscoverSearchService,
	private val settings: SettingsStore,
) : () -> Unit {
	/**
	 * Each call forwards the same state, scope, service and settings captured at construction.
	 */
	override fun invoke() = performSearch(state, scope, searchService, settings)
}
