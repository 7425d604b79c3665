package ai.zallavel.desktop.discover

/**
 * `DiscoverView`'s search-text change callback; forwards to [onSearchTextChange].
 */
class SearchTextChangeHandler(
	private val state: DiscoverState,
	private val searchService: DiscoverSearchService,
) : (String) -> Unit {
	/**
	 * The same state and searchService are passed on every change.
	 */
	override fun invoke(text: String) = onSearchTextChange(state, searchService, text)
}
